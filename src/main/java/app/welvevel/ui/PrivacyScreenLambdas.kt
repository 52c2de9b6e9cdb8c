/*
 * Holds two row-scoped lambdas calling T at 16 sp: lambda1 passes 700 and C.green, lambda2 passes
 * 500 and C.muted.
 */
package app.welvevel.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/** Text button contents used by the privacy screens. */
internal object PrivacyScreenLambdas {
    internal val lambda1: @Composable RowScope.() -> Unit = { T("לשמור", 16.sp, 700, C.green) }
    internal val lambda2: @Composable RowScope.() -> Unit = { T("ביטול", 16.sp, 500, C.muted) }
}
