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
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.welvevel.R
import app.welvevel.logic.Heb
import app.welvevel.logic.Ring
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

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
            Repo.ringQuietUntil = System.currentTimeMillis() + WelvevelService.URGENT_SNOOZE_MS
        } else {
            // Clears the ring only if its id still matches; a different ring is kept, and update
            // retries if the value changed between read and set.
            Repo.incoming.update { current -> if (current?.id == ring.id) null else current }
        }
        // The service is told in both branches, including for a declined urgent ring that stays
        // incoming.
        WelvevelService.send(this, if (ok) WelvevelService.ACTION_RING_OK else WelvevelService.ACTION_RING_MUTE, ring.id)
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

/*
 * Shows a full-screen incoming ring and lets the user answer it. Incoming collects `Repo.incoming`
 * and compares it against `activity.shownId`. If the ring it was opened for disappears or is
 * replaced, it finishes the activity. Otherwise it keeps the screen awake for the ring's window
 * and passes the ring to IncomingContent. IncomingContent only draws: its buttons call the passed
 * callbacks, which Incoming routes to `activity.answer` or `activity.finish`. Ring level 4 and up
 * changes the subtitle, the mute label and how long the screen stays awake.
 */
/** Full-screen incoming ring. */
@Composable
fun Incoming(activity: IncomingActivity) {
    // Every change in `Repo.incoming` recomposes this function, so `gone` is recomputed on each
    // new ring or on clearing.
    val ring by Repo.incoming.collectAsState()
    // Close once the shown ring is gone or replaced by another one.
    val gone = ring == null || ring?.id != activity.shownId
    // Keyed on `gone`, so the effect restarts only when it flips. It re-reads
    // `Repo.incoming.value` at run time, so `finish()` is based on the latest ring rather than the
    // value seen during composition.
    LaunchedEffect(gone) {
        val current = Repo.incoming.value
        if (gone && (current == null || current.id != activity.shownId)) activity.finish()
    }
    val r = ring
    if (r == null || r.id != activity.shownId) return  // nothing to show; a finish() above is in flight

    // Keep the screen awake for the ring window; level 4 and up keeps it awake until the effect ends.
    LaunchedEffect(r.id) {
        // Example for a level below 4: if the level's `seconds` is 60 and the ring started 15,000
        // ms ago, `windowMs` is 60,000 minus 15,000, which is 45,000 ms.
        val windowMs = if (r.level >= 4) Long.MAX_VALUE
                       else r.at + Ring.level(r.level).seconds * 1000L - System.currentTimeMillis()
        // If the window has already passed, for example because the screen opened late, the flag
        // is never set.
        if (windowMs <= 0) return@LaunchedEffect
        try {
            activity.keepScreenOn(true)
            delay(windowMs)
        } finally {
            activity.keepScreenOn(false)
        }
    }

    // Both buttons pass the same captured ring `r`. `true` marks the answer as OK and `false` as
    // muted.
    IncomingContent(
        ring = r,
        onOk = { activity.answer(r, true) },
        onMute = { activity.answer(r, false) },
        onClose = { activity.finish() })
}

/** `ring == null` renders the idle state with a close button. */
@Composable
fun IncomingContent(ring: IncomingRing?, onOk: () -> Unit, onMute: () -> Unit, onClose: () -> Unit) {
    // The outer Box lets VersionTag sit in the bottom corner, outside the Column's padding.
    Box(
        Modifier.fillMaxSize().background(C.green),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier.fillMaxSize()
                .statusBarsPadding().navigationBarsPadding()
                .padding(start = 22.dp, top = 26.dp, end = 22.dp, bottom = 22.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Ic(R.drawable.ic_pin, 18.dp, Color.White.copy(alpha = 0.9f))
                Spacer(Modifier.width(6.dp))
                T("איפתה", 18.sp, 800, Color.White.copy(alpha = 0.9f))
            }
            // Incoming returns before reaching here with a null ring, so this branch serves other
            // callers of IncomingContent.
            if (ring == null) {
                Spacer(Modifier.weight(1f))
                T("אין צלצול כרגע", 20.sp, 700, Color.White)
                Spacer(Modifier.weight(1f))
                BigButton("סגירה", Color.White, C.green, onClick = { onClose() })
            } else {
                // Uses the same level-4 threshold as the keep-awake effect in Incoming.
                val high = ring.level >= 4
                Spacer(Modifier.height(44.dp))
                // Avatar inside two circles
                Box(contentAlignment = Alignment.Center, modifier = Modifier.size(206.dp)
                        .background(Color.White.copy(alpha = 0.05f), CircleShape)) {
                    Box(contentAlignment = Alignment.Center, modifier = Modifier.size(170.dp)
                            .background(Color.White.copy(alpha = 0.08f), CircleShape)) {
                        // The caller's chosen color, looked up in the current app state.
                        val tone = Repo.state.value?.people?.get(ring.from)?.color
                        Avatar(ring.fromName, tone, 112.dp, 48.sp, 5.dp)
                    }
                }
                Spacer(Modifier.height(18.dp))
                T("צלצול ${Heb.pre("מ", ring.fromName)}", 30.sp, 800, Color.White,
                    align = TextAlign.Center)
                // A fixed height of 30 dp with a 15 dp corner radius makes the ends fully round.
                Box(Modifier.padding(top = 12.dp, bottom = 8.dp).height(30.dp)
                    .background(C.coral, RoundedCornerShape(15.dp)).padding(horizontal = 14.dp),
                    contentAlignment = Alignment.Center) {
                    T(Ring.incomingPill(ring.level), 14.sp, 700, Color.White, singleLine = true)
                }
                T(
                    if (high) "ימשיך לצלצל עד לחיצה על \"אני בסדר\""
                    else "האישור שלך יגיע ${Heb.pre("ל", ring.fromName)}",
                    14.sp, 400, Color.White.copy(alpha = 0.85f), align = TextAlign.Center)
                // The weighted spacer pushes the buttons to the bottom whatever the text height.
                Spacer(Modifier.weight(1f))
                Column(verticalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
                    BigButton("אני בסדר", Color.White, C.green, onClick = { onOk() })
                    BigButton(if (high) "להשתיק לדקה" else "להשתיק",
                        Color.White.copy(alpha = 0.14f), Color.White, onClick = { onMute() })
                }
            }
        }
        VersionTag(Modifier.align(Alignment.BottomEnd), Color.White.copy(alpha = 0.6f))
    }
}
