/*
 * Shown while the user has no group: create one (StartScreenContent) or type an invite code,
 * which Root then opens in JoinScreen.
 */
package app.welvevel.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.welvevel.Repo
import app.welvevel.logic.Fmt

internal fun readGroupName(gname: MutableState<String?>): String = gname.value ?: ""
internal fun setGroupName(gname: MutableState<String?>, v: String) { gname.value = v }
internal fun readStartBusy(busy: MutableState<Boolean>): Boolean = busy.value
internal fun setStartBusy(busy: MutableState<Boolean>, v: Boolean) { busy.value = v }
internal fun setStartError(err: MutableState<String?>, v: String?) { err.value = v }

@Composable
fun StartScreen(nav: Nav) {
    val scope = rememberCoroutineScope()
    val gname = remember { mutableStateOf<String?>("") }
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    val code = remember { mutableStateOf("") }
    Page("שלום ${Repo.myName ?: ""}", null) {
        T("עוד אין לך קבוצה", 15.sp, 400, C.muted)
        CardBox { StartScreenContent(scope, gname, busy, err) }
        err.value?.let { T(it, 14.sp, 500, C.coral) }
        Sec("יש לך קוד הזמנה?")
        Field(code.value, { code.value = it }, "קוד או קישור")
        Spacer(Modifier.height(10.dp))
        BigButton("להמשיך עם הקוד", Color.White, C.green, enabled = code.value.isNotBlank(), height = 48.dp, onClick = {
            val c = Fmt.inviteCodeFrom(code.value)
            if (c == null) nav.say("הקוד לא נמצא. כדאי לבדוק אותו שוב") else Repo.pendingInvite.value = c
        })
    }
}
