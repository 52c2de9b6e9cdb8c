/*
 * Holds two row-scoped lambdas calling T at 16 sp: save passes 700 and C.green, cancel passes
 * 500 and C.muted.
 */
package app.welvevel.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/** Text button contents used by the privacy screens. */
internal object PrivacyScreenLambdas {
    internal val save: @Composable RowScope.() -> Unit = { T("לשמור", 16.sp, 700, C.green) }
    internal val cancel: @Composable RowScope.() -> Unit = { T("ביטול", 16.sp, 500, C.muted) }
}
