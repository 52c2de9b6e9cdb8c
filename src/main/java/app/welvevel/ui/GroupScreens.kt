/*
 * The groups tab and its panels: GroupsScreen lists the groups (rename, leave, members, invite)
 * and links to the profile, sharing and permissions; MembersScreen removes members and sets the
 * kid flag; InviteScreen makes an invite code and shares its link. Every change goes to the
 * server first and then refreshes Repo; errors are shown through nav.say.
 */
package app.welvevel.ui

import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.welvevel.R
import app.welvevel.Repo
import app.welvevel.logic.Fmt
import app.welvevel.logic.Group
import app.welvevel.logic.InviteCode
import app.welvevel.net.Api
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Runs a server change, then refreshes; a failure is shown instead.
private fun CoroutineScope.change(nav: Nav, done: String? = null, block: suspend () -> Unit) = launch {
    // The block runs first, and Repo.refresh runs only after it returns, so the screens re-read
    // state only once the server has taken the change. If block throws, both the refresh and the
    // done message are skipped.
    try {
        block()
        // A refresh that throws lands in the same catch, so the user sees an error text even
        // though block already returned without one.
        Repo.refresh()
        done?.let { nav.say(it) }
    } catch (e: Exception) {
        // Any Exception from block or refresh is turned into text by Api.errorText and shown
        // through nav.say. It is not rethrown, so the launched coroutine ends normally.
        nav.say(Api.errorText(e))
    }
}

@Composable
private fun Link(icon: Int, label: String, onClick: () -> Unit) {
    // The row is clickable before it is padded, so the 12dp bands above and below the label are
    // part of the touch area.
    Row(Modifier.fillMaxWidth().clickable { onClick() }.padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Ic(icon, 20.dp, C.green)
        Spacer(Modifier.width(12.dp))
        T(label, 15.sp, 500)
    }
}

@Composable
fun GroupsScreen(nav: Nav) {
    // The screen draws nothing until Repo.state holds a first value. collectAsState recomposes it
    // once that value arrives.
    val st = Repo.state.collectAsState().value ?: return
    val scope = rememberCoroutineScope()
    // Each of these holds the group whose dialog is open, and null means that dialog is closed.
    var renaming by remember { mutableStateOf<Group?>(null) }
    var leaving by remember { mutableStateOf<Group?>(null) }
    // When Repo.groupId matches no group, the first group stands in. Inside the loop below,
    // current is never null, because the loop runs only when st.groups is non-empty, and then
    // firstOrNull returns its first entry.
    val current = st.group(Repo.groupId) ?: st.groups.firstOrNull()
    Page("קבוצות", null) {
        for (g in st.groups) CardBox {
            if (current != null) GroupTitle(g, current)
            T(Fmt.names(g.members.map { it.name }), 13.sp, 400, C.muted)
            Row(Modifier.fillMaxWidth().padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                TextButton({ nav.push(Scr.Members(g.groupId)) }) { T("חברים", 14.sp, 600, C.green) }
                TextButton({ nav.push(Scr.Invite(g.groupId)) }) { T("להזמין", 14.sp, 600, C.green) }
                // Only groups whose admin flag is set get the rename button. Members, invite and
                // leave are offered for every group.
                if (g.admin) TextButton({ renaming = g }) { T("שינוי שם", 14.sp, 600, C.green) }
                TextButton({ leaving = g }) { T("לעזוב", 14.sp, 600, C.coral) }
            }
        }
        Sec("הגדרות")
        Link(R.drawable.ic_heart, "הפרופיל שלי") { nav.push(Scr.Profile) }
        Divider()
        Link(R.drawable.ic_eyeoff, "מי רואה אותי") { nav.push(Scr.Sharing) }
        Divider()
        Link(R.drawable.ic_lock, "הרשאות") { nav.push(Scr.Perms) }
    }

    // The name state is keyed on groupId, so opening the dialog for another group starts from that
    // group's name instead of the last edit.
    renaming?.let { g ->
        var name by remember(g.groupId) { mutableStateOf(g.name) }
        AlertDialog(
            onDismissRequest = { renaming = null },
            confirmButton = { TextButton({ renaming = null; scope.change(nav, "השם נשמר") { Api.renameGroup(g.groupId, name.trim()) } }, enabled = name.isNotBlank()) {
                T("לשמור", 16.sp, 700, C.green) } },
            dismissButton = { TextButton({ renaming = null }, content = GroupScreenLambdas.renameCancel) },
            title = { T("שם הקבוצה", 18.sp, 700) },
            text = { Field(name, { if (it.length <= 30) name = it }, "שם הקבוצה") },
            containerColor = Color.White,
        )
    }
    // Leaving passes no done message, so a success shows only the refreshed list.
    leaving?.let { g ->
        AlertDialog(
            onDismissRequest = { leaving = null },
            confirmButton = { TextButton({ leaving = null; scope.change(nav) { Api.leaveGroup(g.groupId) } }) {
                T("לעזוב", 16.sp, 700, C.coral) } },
            dismissButton = { TextButton({ leaving = null }, content = GroupScreenLambdas.leaveCancel) },
            title = { T("לעזוב את ${g.name}?", 18.sp, 700) },
            containerColor = Color.White,
        )
    }
}

@Composable
fun MembersScreen(gid: String, nav: Nav) {
    val st = Repo.state.collectAsState().value ?: return
    // This also draws nothing when gid is no longer among the groups in state.
    val g = st.group(gid) ?: return
    val scope = rememberCoroutineScope()
    Page(g.name, { nav.pop() }) {
        g.members.forEachIndexed { i, m ->
            val me = m.userId == st.me.userId
            // Each label that applies is kept, in the order me, admin, kid, and they are joined
            // with " · ". For an admin who is also a kid this gives "מנהל/ת · ילד/ה". With no
            // labels, ifEmpty turns the text into null, so PersonRow shows no second line.
            val role = listOfNotNull(if (me) "אני" else null, if (m.admin) "מנהל/ת" else null, if (m.kid) "ילד/ה" else null)
            PersonRow(m.name, m.color, role.joinToString(" · ").ifEmpty { null }) {
                if (g.admin && !me) {
                    Ic(R.drawable.ic_kid, 18.dp, C.muted)
                    // The switch shows m.kid from state and sends the requested value. What it
                    // shows comes from state, so after the tap it reflects whatever the refresh
                    // brings back.
                    Toggle(m.kid) { scope.change(nav) { Api.setKid(gid, m.userId, it) } }
                    TextButton({ scope.change(nav, "${m.name} הוסר/ה") { Api.removeMember(gid, m.userId) } }) {
                        T("להסיר", 14.sp, 600, C.coral) }
                }
            }
            // Dividers go between rows only, never after the last one.
            if (i < g.members.lastIndex) Divider()
        }
    }
}

@Composable
fun InviteScreen(gid: String, nav: Nav) {
    val st = Repo.state.collectAsState().value ?: return
    val g = st.group(gid) ?: return
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    val now = rememberNow()
    var kid by remember { mutableStateOf(false) }
    // kidSeesMe starts from my saved default. Like kid and code, it lives only as long as this
    // screen stays composed.
    var kidSeesMe by remember { mutableStateOf(st.me.kidDefaultSeesMe) }
    var code by remember { mutableStateOf<InviteCode?>(null) }
    Page("הזמנה ל${g.name}", { nav.pop() }) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            T("מזמינים ילד/ה", 15.sp, 500, modifier = Modifier.weight(1f))
            // Changing either switch clears code, so a code made with other options is never left
            // on screen, and the create button comes back.
            Toggle(kid) { kid = it; code = null }
        }
        // The second switch is shown only for kid invites, but its current value is passed to
        // Api.invite in both cases.
        if (kid) Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            T("הילד/ה יראה אותי", 15.sp, 500, modifier = Modifier.weight(1f))
            Toggle(kidSeesMe) { kidSeesMe = it; code = null }
        }
        Spacer(Modifier.height(12.dp))
        // The local copy c is needed because code is a delegated state that cannot be smart-cast.
        val c = code
        if (c == null) BigButton("ליצור קוד הזמנה", C.green, Color.White) {
            scope.launch {
                // On failure the error is shown and code stays null, so the create button remains
                // for another try.
                try { code = Api.invite(gid, kid, kidSeesMe) } catch (e: Exception) { nav.say(Api.errorText(e)) }
            }
        } else CardBox {
            T(Fmt.code(c.code), 32.sp, 800, C.green)
            // The validity text is computed from expiresAt against now, so it is recomputed
            // whenever now changes.
            T(Fmt.validFor(c.expiresAt, now), 13.sp, 400, C.muted)
            Spacer(Modifier.height(10.dp))
            BigButton("לשתף קישור", C.green, Color.White) {
                // The shared text is the group name followed by the invite URL. The chooser gets a
                // null title.
                val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, "הצטרפות ל${g.name}: ${c.url}")
                ctx.startActivity(Intent.createChooser(send, null))
            }
        }
    }
}
