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
