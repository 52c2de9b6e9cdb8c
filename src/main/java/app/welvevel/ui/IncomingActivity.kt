/*
 * Shows an incoming ring over the lock screen and lets the user accept or mute it. onCreate stores
 * this instance in a weak companion reference so finishAll can close it from elsewhere, and
 * records the ring currently held in Repo.incoming. onNewIntent records that ring again when the
 * screen is re-launched. answer settles the ring in Repo, sends the result to WelvevelService and
 * finishes.
 */
package app.welvevel.ui

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.welvevel.IncomingRing
import app.welvevel.Repo
import app.welvevel.service.WelvevelService
import java.lang.ref.WeakReference

/**
 * The full-screen ring, shown over the lock screen and turning the screen on.
 */
class IncomingActivity : ComponentActivity() {

    /** Id of the ring that was incoming when this screen was opened or last re-launched. */
    var shownId: String? by mutableStateOf(null)
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Repo is initialised here before any of its state is read below.
        Repo.init(this)

        current = WeakReference(this)
        shownId = Repo.incoming.value?.id

        // setShowWhenLocked and setTurnScreenOn exist from API 27; older releases get the same
        // effect through window flags.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }

        setContent {
            WelvevelTheme {
                Incoming(this)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        shownId = Repo.incoming.value?.id
    }

    override fun onDestroy() {
        // The reference is cleared only while it still points at this instance, so a newer
        // instance stays reachable by finishAll.
        if (current?.get() === this) current = null
        super.onDestroy()
    }

    fun keepScreenOn(on: Boolean) {
        if (on) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Answers [ring] (ok or mute), tells the service and closes this screen.
     */
    fun answer(ring: IncomingRing, ok: Boolean) {
        // Example: a declined level-5 ring at time t keeps Repo.incoming set, and MainActivity
        // will not reopen this screen before t plus 60000 ms.
        if (!ok && ring.level >= 4) {
            // An urgent ring stays incoming when declined; it is only kept from being
            // brought back to the front for a minute.
            Repo.ringQuietUntil = System.currentTimeMillis() + 60_000
        } else {
            val repo = Repo
            // Compare-and-set loop that clears the ring only if its id still matches; a different
            // ring is written back unchanged, and the loop retries if the value changed between
            // read and set.
            while (true) { val current = repo.incoming.value; if (repo.incoming.compareAndSet(current, if (current?.id == ring.id) null else current)) break }
        }
        // The service is told in both branches, including for a declined urgent ring that stays
        // incoming.
        WelvevelService.send(this, if (ok) "app.welvevel.RING_OK" else "app.welvevel.RING_MUTE", ring.id)
        finish()
    }

    companion object {
        /** Set only in onCreate/onDestroy, which always run on the main thread. */
        @Volatile
        private var current: WeakReference<IncomingActivity>? = null

        /**
         * Does nothing when no live instance exists; finish is posted to the UI thread, so this
         * may be called from any thread.
         */
        fun finishAll() {
            val activity = current?.get() ?: return
            activity.runOnUiThread { activity.finish() }
        }
    }
}
