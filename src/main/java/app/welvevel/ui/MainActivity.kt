/*
 * Main entry screen that initialises Repo, hosts the Root composable and moves invite codes from
 * launching intents into Repo.pendingInvite. On each resume it marks itself as foreground, starts
 * WelvevelService once registered and onboarded, refreshes Repo when registered, and reopens
 * IncomingActivity for an outstanding ring outside its quiet period.
 */
package app.welvevel.ui

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.lifecycleScope
import app.welvevel.Repo
import app.welvevel.logic.Fmt
import app.welvevel.service.WelvevelService
import kotlinx.coroutines.launch
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.welvevel.R
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Repo.init(this)
        // Both bars use the light style with scrim colour 0.
        enableEdgeToEdge(SystemBarStyle.light(0, 0), SystemBarStyle.light(0, 0))

        // Only on a fresh start: after a configuration change the launching intent must
        // not re-adopt an invite code that has since been used or changed.
        if (savedInstanceState == null) handle(intent)

        setContent {
            WelvevelTheme { Root(this) }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handle(intent)
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        if (Repo.registered && Repo.onboarded) WelvevelService.start(this)
        // The refresh runs in lifecycleScope, so it is cancelled if the activity is destroyed.
        if (Repo.registered) lifecycleScope.launch { Repo.refresh() }

        // Bring an outstanding ring to the front, unless a declined urgent ring is
        // still within its quiet period.
        if (Repo.incoming.value != null && System.currentTimeMillis() >= Repo.ringQuietUntil)
            // A failed launch is swallowed so resume still completes; the ring is tried again on
            // the next resume.
            runCatching {
                startActivity(
                    Intent(this, IncomingActivity::class.java)
                        .addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK
                                or Intent.FLAG_ACTIVITY_NO_USER_ACTION
                        )
                )
            }
    }

    override fun onPause() {
        // Cleared before super.onPause so other code sees the activity as background from this
        // point.
        resumed = false
        super.onPause()
    }

    private fun handle(i: Intent?) {
        // With no data or no parsable code, pendingInvite is left as it was.
        val code = Fmt.inviteCodeFrom(i?.data?.toString()) ?: return
        Repo.pendingInvite.value = code
    }

    companion object {
        // Whether this activity is currently in the foreground.
        @Volatile var resumed = false
    }
}

/*
 * Builds the app's top-level Compose UI. Root chooses one full screen from the registration flag,
 * the onboarding flag, any pending invite and the repository state, then lays the top screen of
 * nav's stack over it, with a toast drawn above both. Repo's flows drive recomposition. The local
 * registered and onboarded flags are flipped by screen callbacks and reset when auth is lost.
 * Loading runs the first fetch and its retry, Main layers the tab content over the map, and Tabs
 * writes nav.tab to switch between them.
 */
// Current time in millis, refreshed every 30 seconds.
@Composable
fun rememberNow(): Long = produceState(System.currentTimeMillis()) { while (true) { delay(30_000); value = System.currentTimeMillis() } }.value

// Stop touches reaching a surface underneath.
fun Modifier.blockTouches(): Modifier = pointerInput(Unit) {}

@Composable
fun Root(act: MainActivity) {
    val state by Repo.state.collectAsState()
    val invite by Repo.pendingInvite.collectAsState()
    // These two flags are copied from Repo once, on first composition, and later changes to Repo's
    // values are not observed. The callbacks below therefore set the local vars to move the flow
    // forward.
    var registered by remember { mutableStateOf(Repo.registered) }
    var onboarded by remember { mutableStateOf(Repo.onboarded) }
    val nav = remember { Nav() }
    val scope = rememberCoroutineScope()

    // Keyed on nav.toast, so each new message cancels the pending clear and restarts the 2.6
    // second timer. When the clear sets it to null, the effect reruns and does nothing.
    LaunchedEffect(nav.toast) { if (nav.toast != null) { delay(2600); nav.toast = null } }
    // Fetch fresh data once registered.
    LaunchedEffect(registered) { if (registered) Repo.refresh() }
    // Auth was lost: go back to registration and drop the screens stacked on top.
    val lost by Repo.authLost.collectAsState()
    // Resetting authLost to false lets a later loss flip it to true again and fire this effect.
    // Clearing the stack keeps old panels from reappearing after the user registers again.
    LaunchedEffect(lost) { if (lost) { registered = false; onboarded = false; nav.stack.clear(); Repo.authLost.value = false } }

    Box(Modifier.fillMaxSize().background(C.paper)) {
        // The order matters: registration, then permissions, then any invite, then data. For
        // example, a user who already has groups but has a pending invite sees JoinScreen, not the
        // map.
        when {
            !registered -> NameScreen(nav) { registered = true }
            !onboarded -> PermsScreen(act) { Repo.onboarded = true; onboarded = true; WelvevelService.start(act) }
            // Clearing pendingInvite after setting groupId lets the when fall through to the data
            // screens while refresh runs in the background.
            invite != null -> JoinScreen(invite!!, nav, { gid -> Repo.groupId = gid; Repo.pendingInvite.value = null; scope.launch { Repo.refresh() } }, { Repo.pendingInvite.value = null })
            state == null -> Loading()
            // When the data has loaded but the user has no groups, StartScreen is shown instead of
            // the map.
            state!!.groups.isEmpty() -> StartScreen(nav)
            else -> Main(nav)
        }

        // Details panels — floating over, only once registered
        nav.stack.lastOrNull()?.let { scr ->
            if (registered) {
                // Registered only while a panel is open, so Back pops the top panel rather than
                // leaving the activity.
                BackHandler { nav.pop() }
                // The opaque background hides the screen underneath, and blockTouches stops taps
                // from reaching it.
                Box(Modifier.fillMaxSize().background(C.paper).blockTouches()) {
                    when (scr) {
                        is Scr.Members  -> MembersScreen(scr.gid, nav)
                        is Scr.Invite   -> InviteScreen(scr.gid, nav)
                        Scr.Sharing  -> SharingScreen(nav)
                        Scr.Privacy  -> PrivacyScreen(nav, false)
                        Scr.Profile  -> ProfileScreen(nav)
                        // The first callback shows a toast and closes the panel. The trailing one
                        // closes it and starts the service.
                        Scr.Perms    -> PermsScreen(act, {
                            nav.say("כל ההרשאות כבר ניתנו"); nav.pop()
                        }) { nav.pop(); WelvevelService.start(act) }
                    }
                }
            }
        }

        // Drawn last so it appears above any panel.
        Toast(nav.toast)
    }
}

// Runs the first fetch; if it fails, shows an error with a retry button.
@Composable
fun Loading() {
    var failed by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // A null result from refresh counts as failure. Any other result leaves the loading text
    // showing until Root's when moves on to another screen.
    LaunchedEffect(Unit) { failed = Repo.refresh() == null }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Brand()
            Spacer(Modifier.height(24.dp))
            if (failed) {
                T("אין חיבור לשרת", fontSize = 15.sp, fontWeight = 500, color = C.muted)
                Spacer(Modifier.height(12.dp))
                BigButton("לנסות שוב", C.green, Color.White, Modifier.padding(horizontal = 60.dp)) {
                    // failed changes only after the retry returns, so the error stays on screen
                    // while the request runs.
                    scope.launch { failed = Repo.refresh() == null }
                }
            } else {
                T("טוען...", fontSize = 15.sp, fontWeight = 400, color = C.muted)
            }
        }
        VersionTag(Modifier.align(Alignment.BottomEnd))
    }
}

// Map with the groups and privacy tabs over it, and the bottom tab bar unless tabs are hidden on the map tab.
@Composable
fun Main(nav: Nav) {
    // tabsHidden hides the bar only on tab 0. On tabs 1 and 2 the bar still shows.
    val noGroup = nav.tabsHidden && nav.tab == 0
    val navBars = WindowInsets.navigationBars
    Column(Modifier.fillMaxSize()) {
        // When the bar shows, it pads itself for the navigation bar, so the content consumes those
        // insets to avoid padding twice. When the bar is hidden, the map receives them.
        Box(Modifier.weight(1f).fillMaxWidth().then(if (!noGroup) Modifier.consumeWindowInsets(navBars) else Modifier)) {
            // The map stays composed under every tab, so its state survives tab switches. Tabs 1
            // and 2 cover it with opaque, touch-blocking boxes.
            MapScreen(nav)
            if (nav.tab == 1) Box(Modifier.fillMaxSize().background(C.paper).blockTouches()) { GroupsScreen(nav) }
            if (nav.tab == 2) Box(Modifier.fillMaxSize().background(C.paper).blockTouches()) { PrivacyScreen(nav, isRoot = true) }
        }
        if (!noGroup) Tabs(nav)
    }
}

@Composable
fun Tabs(nav: Nav) {
    Column(Modifier.fillMaxWidth().background(C.paper).navigationBarsPadding()) {
        Divider()
        Row(Modifier.fillMaxWidth().height(64.dp), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
            // Each triple holds an icon, a label and a tab index. The index must match the nav.tab
            // values that Main checks: 0, 1 and 2.
            for ((ic, label, t) in listOf(Triple(R.drawable.ic_map, "מפה", 0), Triple(R.drawable.ic_people, "קבוצות", 1), Triple(R.drawable.ic_shield, "פרטיות", 2))) {
                // The selected tab is drawn in green with a bold label, and the others are muted.
                val on = nav.tab == t
                Column(Modifier.weight(1f).fillMaxHeight().clickable { nav.tab = t }, verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                    Ic(ic, 24.dp, if (on) C.green else C.muted)
                    Spacer(Modifier.height(3.dp))
                    T(label, fontSize = 12.sp, fontWeight = if (on) 700 else 400, color = if (on) C.green else C.muted, align = TextAlign.Center)
                }
            }
        }
    }
}
