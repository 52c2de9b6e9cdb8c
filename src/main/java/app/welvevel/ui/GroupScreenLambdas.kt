/*
 * Holds two row-scoped composable lambdas that call T with identical arguments.
 */
package app.welvevel.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/** Text button contents used by the group screens. */
internal object GroupScreenLambdas {
    internal val renameCancel: @Composable RowScope.() -> Unit = { T("ביטול", 16.sp, 500, C.muted) }
    /**
     * Same body as renameCancel, but a separate value, so editing one leaves the other unchanged.
     */
    internal val leaveCancel: @Composable RowScope.() -> Unit = { T("ביטול", 16.sp, 500, C.muted) }
}
