/*
 * My name and colour, and my email: add one (a confirmation mail is sent), send it again or
 * remove it. While open, the screen refreshes every five seconds so a confirmed email shows.
 */
package app.welvevel.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.welvevel.Repo
import app.welvevel.logic.EmailState
import app.welvevel.logic.Fmt
import app.welvevel.logic.emailState
import app.welvevel.net.Api
import kotlinx.coroutines.launch

@Composable
fun ProfileScreen(nav: Nav) {
    val st = Repo.state.collectAsState().value ?: return
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf(st.me.name) }
    val busyName = remember { mutableStateOf(false) }
    var email by remember { mutableStateOf(st.me.email ?: "") }
    LaunchedEffect(Unit) { runProfileRefresh() }

    // Sends the address, or takes it off when remove is true.
    fun mail(remove: Boolean) = scope.launch {
        try {
            if (remove) Api.removeEmail() else if (Api.setEmail(email.trim())) nav.say("שלחנו מייל לאישור")
            Repo.refresh()
        } catch (e: Exception) {
            nav.say(Api.errorText(e))
        }
    }

    Page("הפרופיל שלי", { nav.pop() }) {
        Row(Modifier.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Avatar(name.value, st.me.color, 56.dp, 24.sp)
            Spacer(Modifier.width(12.dp))
            T("הצבע שלך על המפה", 14.sp, 400, C.muted)
        }
        Field(name.value, { name.value = it }, "השם שלך", maxLen = 30)
        Spacer(Modifier.height(10.dp))
        BigButton("לשמור שם", C.green, Color.White, enabled = name.value.isNotBlank() && !busyName.value, height = 48.dp) {
            busyName.value = true
            scope.launch { saveProfileName(nav, name, busyName) }
        }

        Sec("מייל")
        when (emailState(st.me)) {
            EmailState.NONE -> {
                Field(email, { email = it }, "כתובת מייל")
                Spacer(Modifier.height(10.dp))
                BigButton("לשלוח מייל אישור", C.green, Color.White, enabled = Fmt.looksLikeEmail(email), height = 48.dp) { mail(false) }
            }
            EmailState.WAITING -> T("ממתין לאישור: ${st.me.email}", 15.sp, 500, C.coralInk)
            EmailState.ACTIVE -> T("${st.me.email} · מאושר", 15.sp, 500, C.green)
        }
        if (st.me.email != null) Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (emailState(st.me) == EmailState.WAITING) TextButton({ email = st.me.email; mail(false) }) { T("לשלוח שוב", 14.sp, 600, C.green) }
            TextButton({ mail(true) }) { T("להסיר", 14.sp, 600, C.coral) }
        }
        Sec("עוד")
        TextButton({ nav.push(Scr.Privacy) }) { T("הפרטיות שלי", 15.sp, 500, C.green) }
    }
}
