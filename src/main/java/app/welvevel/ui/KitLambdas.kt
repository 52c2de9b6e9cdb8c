/*
 * Holds one row-scoped composable lambda whose body is empty, so it emits nothing.
 */
package app.welvevel.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** Empty row content used by the kit components. */
internal object KitLambdas {
    internal val emptyRow: @Composable RowScope.() -> Unit = {}
}
