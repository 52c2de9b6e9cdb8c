/*
 * Compose screens for who can see my location and who may ring me loudly. SharingScreen and
 * PrivacyScreen both read Repo.state and draw nothing until it holds a value. Both show the same
 * summary card, built from summary and StopPauseButtons, and list the other people from others.
 * Each change runs as a suspend call launched from a composition-scoped coroutine. The stop and
 * pause buttons refresh Repo only after their action succeeds, and show errors through nav.say.
 * PrivacyScreen keeps the person being edited in local state and opens a dialog. There a ring
 * level is picked locally and sent only when the user confirms.
 */
package app.welvevel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.welvevel.R
import app.welvevel.Repo
import app.welvevel.logic.AppState
import app.welvevel.logic.Fmt
import app.welvevel.logic.Heb
import app.welvevel.logic.Person
import app.welvevel.logic.Ring
import app.welvevel.logic.emailReminder
import app.welvevel.net.Api
import kotlinx.coroutines.launch

// Everyone else, sorted by name, each paired with whether they are a kid in any group.
private fun others(st: AppState): List<Pair<Person, Boolean>> =
    st.people.values.sortedBy { it.name }.map { p ->
        p to st.groups.any { g -> g.members.any { it.userId == p.userId && it.kid } }
    }

// Stop-all and pause buttons; each click runs its action and then refreshes.
@Composable
private fun StopPauseButtons(state: AppState, nav: Nav) {
    // This scope belongs to the composition, so actions still running are cancelled when the
    // buttons leave the screen.
    val scope = rememberCoroutineScope()

    // Runs the action and refreshes the state; a failure is shown to the user.
    fun run(block: suspend () -> Unit) = scope.launch {
        try {
            block()
            // Refresh runs only if the block returns normally. A thrown exception skips it and
            // shows the error text instead.
            Repo.refresh()
        } catch (e: Exception) {
            nav.say(Api.errorText(e))
        }
    }

    val now = rememberNow()
    // Paused only while pauseUntil lies in the future. A past timestamp counts as not paused, so
    // the button offers pausing again.
    val paused = state.me.pauseUntil != null && state.me.pauseUntil > now
    Row(Modifier.fillMaxWidth().padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        HalfButton(
            if (state.me.stopAll) "לחזור לשתף" else "להפסיק עם כולם",
            R.drawable.ic_eyeoff, false, 42.dp, Color.White,
        ) { run { stopAllAction(state) } }
        // The current paused flag is passed in, so pauseUntilAction knows which way to switch.
        HalfButton(
            if (paused) "להמשיך עכשיו" else "להשהות לשעה",
            R.drawable.ic_pause, false, 42.dp, Color.White,
        ) { run { pauseUntilAction(paused) } }
    }
}

/**
 * Returns the status line and a warning flag. The order of cases matters: stop-all wins over an
 * active pause, and both win over the counts. For example, 5 people with 3 shared gives the "3 of
 * 5" line with no warning. 0 of 5 warns, and 0 people gives the "no one yet" line with no warning.
 */
private fun summary(st: AppState, now: Long): Pair<String, Boolean> {
    val total = st.people.size
    val sharing = st.people.values.count { it.iShare }
    return when {
        st.me.stopAll -> "המיקום לא משותף עם אף אחד" to true
        st.me.pauseUntil != null && st.me.pauseUntil > now -> "השיתוף מושהה עד ${Fmt.hhmm(st.me.pauseUntil!!)}" to true
        total == 0 -> "עוד אין עם מי לשתף" to false
        sharing == 0 -> "המיקום לא משותף עם אף אחד" to true
        sharing == total -> "המיקום משותף עם כל ה-$total" to false
        else -> "המיקום משותף עם $sharing מתוך $total" to false
    }
}

// Who sees me: sharing per person and the default for newly added kids.
@Composable
fun SharingScreen(nav: Nav) {
    // Until Repo.state has a value the screen returns early and draws nothing.
    val st = Repo.state.collectAsState().value ?: return
    val scope = rememberCoroutineScope()
    val now = rememberNow()
    // When hidden is true, every row below shows the for-everyone text instead of its own sharing
    // state.
    val hidden = st.me.hidden(now)
    Page("מי רואה אותי", { nav.pop() }) {
        CardBox {
            // A warning is drawn in coral and a normal line in green.
            val (line, warn) = summary(st, now)
            T(line, 16.sp, 700, if (warn) C.coral else C.green)
            StopPauseButtons(st, nav)
        }

        // People split into adults and kids.
        val others = others(st)
        // Adults are listed first, then kids. A section is drawn only if it has at least one
        // person.
        listOf(false to "מבוגרים", true to "ילדים")
            .forEach { (child, label) ->
                val group = others.filter { it.second == child }
                if (group.isNotEmpty()) {
                    Sec(label)
                    group.forEachIndexed { i, (p, _) ->
                        var sharing by remember(p.userId, p.iShare) { mutableStateOf(p.iShare) }
                        PersonRow(
                            p.name, p.color,
                            when {
                                hidden -> "לא רואה אותי כרגע (לכולם)"
                                sharing -> "רואה אותי"
                                else -> ("רואה \"אין שיתוף\" " + Fmt.since(p.iShareSince, now)).trim()
                            },
                            if (sharing && !hidden) C.muted else C.coral,
                            30.dp,
                        ) { PersonActions(sharing, scope, p, nav) }
                        // Dividers go only between rows, never after the last one.
                        if (i < group.lastIndex) Divider()
                    }
                }
            }
        // This message appears only when there are no other people at all.
        if (others.isEmpty()) T(
            "כשמישהו יצטרף לקבוצה שלך, הוא יופיע כאן",
            14.sp, 400, C.muted, Modifier.padding(top = 14.dp),
        )

        // Default for newly added kids.
        var kidDefault by remember(st.me.kidDefaultSeesMe) { mutableStateOf(st.me.kidDefaultSeesMe) }
        Divider()
        Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                T("ילד חדש יראה אותי", 15.sp, 500)
                T("אפשר לשנות לכל ילד בנפרד", 13.sp, 400, C.muted)
            }
            Toggle(kidDefault) {
                kidDefault = it
                // The toggle updates at once, before saveKidDefault runs in the background.
                scope.launch { saveKidDefault(it, nav, kidDefault) }
            }
        }
    }
}

/**
 * Privacy page showing the email reminder, the summary card and each person's allowed ring level.
 * When isRoot is true, no back action is passed to Page.
 */
@Composable
fun PrivacyScreen(nav: Nav, isRoot: Boolean) {
    val st = Repo.state.collectAsState().value ?: return
    val now = rememberNow()
    val scope = rememberCoroutineScope()
    // Holds the person whose level dialog is open; null means no dialog.
    var choosing by remember { mutableStateOf<Person?>(null) }

    Page("הפרטיות שלי", if (isRoot) null else ({ nav.pop() })) {
        // The reminder card appears only when emailReminder says so, and tapping it opens the
        // profile screen.
        if (emailReminder(st.me, Repo.emailLater))
            EmailReminderCard(st.me) { nav.push(Scr.Profile) }
        CardBox {
            val (line, warn) = summary(st, now)
            T(line, 16.sp, 700, if (warn) C.coral else C.green)
            StopPauseButtons(st, nav)
        }

        // Per person: up to which ring level they may ring me; a row opens the level picker.
        Sec("מי יכול לצלצל לי חזק גם במצב שקט")
        val others = others(st)
        // Tapping a row opens the level dialog for that person.
        others.forEachIndexed { i, (p, _) ->
            PersonRow(p.name, p.color, null, size = 30.dp,
                onTap = { choosing = p }) { T(Ring.allowText(p.ringMaxFromThem), 13.sp, 400, C.muted) }
            if (i < others.lastIndex) Divider()
        }
        if (others.isEmpty()) T(
            "כשמישהו יצטרף לקבוצה שלך, אפשר יהיה לבחור כאן עד איזו רמה הוא יכול לצלצל לך",
            14.sp, 400, C.muted,
        )
        T("ברירת המחדל: מי שהזמין אותך עד דחוף, כל השאר עדין ורגיל", 13.sp, 400,
            C.muted, Modifier.padding(top = 12.dp))
    }

    // Copied to a local val so the null check smart-casts. A delegated var cannot be smart-cast.
    val p = choosing
    if (p != null) {
        // This remember sits inside the if, so it is dropped when the dialog closes. Reopening it
        // starts again from the person's saved level.
        var pick by remember(p.userId) { mutableStateOf(p.ringMaxFromThem) }
        AlertDialog(
            onDismissRequest = { choosing = null },
            confirmButton = {
                TextButton(onClick = {
                    val chosen = pick
                    choosing = null
                    scope.launch { confirmRing(p, chosen, nav) }
                }) { T("לשמור", 15.sp, 700) }
            },
            dismissButton = { TextButton(onClick = { choosing = null }) { T("ביטול", 15.sp, 400, C.muted) } },
            title = {
                T("עד איזו רמה מותר ${Heb.pre("ל", p.name)} לצלצל לך", 18.sp, 700)
            },
            text = {
                Column {
                    // One selectable row per level. Tapping a row only changes pick; nothing is
                    // sent until Save, and Cancel or dismissing the dialog throws the pick away.
                    Ring.LEVELS.forEach { l ->
                        val on = pick == l.n
                        // clip comes before border and background, so both follow the rounded
                        // shape. clickable comes before padding, so the padded area can be tapped
                        // too.
                        Row(Modifier.fillMaxWidth().padding(bottom = 6.dp).clip(RoundedCornerShape(14.dp))
                            .border(2.dp, if (on) C.green else C.line, RoundedCornerShape(14.dp))
                            .background(if (on) C.softGreen else Color.White)
                            .clickable { pick = l.n }
                            .padding(horizontal = 12.dp, vertical = 9.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                T(Ring.allowText(l.n), 15.sp, 700)
                                T(l.desc, 12.sp, 400, C.muted)
                            }
                            // A radio-style circle. It fills green and shows a check only for the
                            // chosen level.
                            Box(Modifier.size(22.dp).clip(CircleShape)
                                .background(if (on) C.green else Color.Transparent)
                                .border(2.dp, if (on) C.green else C.radio, CircleShape),
                                contentAlignment = Alignment.Center) {
                                if (on) Ic(R.drawable.ic_check, 16.dp, Color.White)
                            }
                        }
                    }
                }
            },
            containerColor = Color.White,
        )
    }
}

// Saves whether a newly added kid sees me; shown is the toggle's state when the save started.
internal suspend fun saveKidDefault(on: Boolean, nav: Nav, @Suppress("UNUSED_PARAMETER") shown: Boolean) {
    try {
        Api.patchMe(kidDefaultSeesMe = on)
        Repo.refresh()
    } catch (e: Exception) {
        nav.say(Api.errorText(e))
    }
}

// Saves up to which ring level p may ring me.
internal suspend fun confirmRing(p: Person, level: Int, nav: Nav) {
    try {
        Api.ringAllow(p.userId, level)
        Repo.refresh()
        nav.say("נשמר")
    } catch (e: Exception) {
        nav.say(Api.errorText(e))
    }
}
