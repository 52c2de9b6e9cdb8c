/*
 * Holds one composable lambda, with no row or column receiver, that calls T using C.green.
 */
package app.welvevel.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/** Composable content used by the map screen. */
internal object MapScreenLambdas {
    internal val newGroupItem: @Composable () -> Unit = { T("קבוצה חדשה", 16.sp, 600, C.green) }
}
