/*
 * Holds two row-scoped composable lambdas that call T with identical arguments.
 */
package app.welvevel.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/** Text button contents used by the group screens. */
internal object GroupScreenLambdas {
    internal val lambda1: @Composable RowScope.() -> Unit = { T("ביטול", 16.sp, 500, C.muted) }
    /**
     * Same body as lambda1, but a separate value, so editing one leaves the other unchanged.
     */
    internal val lambda2: @Composable RowScope.() -> Unit = { T("ביטול", 16.sp, 500, C.muted) }
}
