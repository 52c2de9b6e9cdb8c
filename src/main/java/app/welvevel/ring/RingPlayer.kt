/*
 * Rings an alert at a level taken from Ring.level: start() combines the level, the DND filter and
 * the ringer mode to decide whether to play a synthesized chime and whether to vibrate, then
 * schedules an automatic stop. Some levels may raise the alarm stream to maximum or switch DND to
 * alarms-only. stop() undoes those changes from the values it saved and releases the track. The
 * main-thread handler carries only the auto-stop posts, so clearing it in stop() also cancels a
 * pending timeout.
 */
package app.welvevel.ring

import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import app.welvevel.logic.Ring
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.sin

class RingPlayer(private val ctx: Context, private val onTimeout: () -> Unit) {
    private var track: AudioTrack? = null
    /**
     * Non-null means stop() must put this alarm volume back.
     */
    private var savedAlarmVol: Int? = null
    /**
     * Filter in force before openDnd() changed it, or null when there is nothing to restore.
     */
    private var savedFilter: Int? = null
    private val h = Handler(Looper.getMainLooper())
    private val am = ctx.getSystemService(AudioManager::class.java)!!
    private val nm = ctx.getSystemService(NotificationManager::class.java)!!
    private val vibrator: Vibrator? by lazy {
        if (Build.VERSION.SDK_INT >= 31)
            ctx.getSystemService(VibratorManager::class.java)?.defaultVibrator
        else @Suppress("DEPRECATION") ctx.getSystemService(Vibrator::class.java)
    }

    var playing = false
        private set

    fun start(levelN: Int) {
        // Restores the previous ring's volume and filter before this call saves new ones;
        // otherwise the raised values would be saved as the originals.
        stop()
        val lv = Ring.level(levelN)
        // Read before openDnd() may change the filter, so they reflect the state the user had set.
        val ringerMode = am.ringerMode
        val dndOn = dndOn()
        // Levels that ring until acknowledged may lift a DND filter that
        // blocks alarms (below API 35).
        val opened = lv.untilOk && Build.VERSION.SDK_INT < 35 && openDnd()
        // Sound and vibration are allowed per level, DND state and ringer mode.
        val soundOn = when (lv.n) {
            // Example: level 2 in vibrate mode gives no sound (ringer not NORMAL) but vibration
            // (ringer not SILENT).
            1, 2 -> !dndOn && ringerMode == AudioManager.RINGER_MODE_NORMAL
            3 -> !dndOn
            else -> opened || !alarmsBlocked()
        }
        val vibOn = when (lv.n) {
            1, 2 -> !dndOn && ringerMode != AudioManager.RINGER_MODE_SILENT
            3 -> !dndOn
            else -> true
        }
        // Level 3 and up play as an alarm, lower levels as a notification ringtone.
        val audioAttrs = attrs(if (lv.n >= 3) AudioAttributes.USAGE_ALARM
                               else AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
        // Set even when neither sound nor vibration is allowed.
        playing = true
        if (soundOn) {
            // Lift the alarm stream to max; saved and restored on stop().
            if (lv.fullVolume) raiseAlarm()
            play(lv.n, audioAttrs)
        }
        // Level 1 then stops itself after 1500 + 200 = 1700 ms; a level with seconds = 30 stops
        // after 30 000 ms and calls onTimeout.
        if (vibOn) vibrate(lv.n, audioAttrs)
        // Level 1 stops itself shortly after one chime cycle; levels with a
        // timeout stop and report it through onTimeout.
        if (lv.n == 1) h.postDelayed({ stop() }, CYCLE_MS + 200L)
        else if (lv.seconds > 0) h.postDelayed({ stop(); onTimeout() }, lv.seconds * 1000L)
    }

    fun stop() {
        // Dropping the pending auto-stop keeps a manual stop from firing onTimeout later.
        h.removeCallbacksAndMessages(null)
        // Each call is guarded separately, so vibration cancel and the restores still run if the
        // track fails.
        track?.run { try { stop() } catch (_: Throwable) {}; try { release() } catch (_: Throwable) {} }
        track = null
        try { vibrator?.cancel() } catch (_: Throwable) {}
        // Restore a raised alarm stream and a DND filter changed in start().
        savedAlarmVol?.let { try { am.setStreamVolume(AudioManager.STREAM_ALARM, it, 0) } catch (_: Throwable) {} }
        savedAlarmVol = null
        savedFilter?.let { try { nm.setInterruptionFilter(it) } catch (_: Throwable) {} }
        savedFilter = null
        playing = false
    }

    private fun attrs(usage: Int) = AudioAttributes.Builder()
        .setUsage(usage)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()

    /**
     * Uses a static 16-bit mono buffer: 66 150 samples take 132 300 bytes. Any failure leaves the
     * ring silent instead of throwing.
     */
    private fun play(n: Int, a: AudioAttributes) {
        try {
            val buf = chime()
            val t = AudioTrack.Builder()
                .setAudioAttributes(a)
                .setAudioFormat(AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build())
                .setTransferMode(AudioTrack.MODE_STATIC)
                .setBufferSizeInBytes(buf.size * 2)
                .build()
            // Stored before write, so stop() releases the track even if a later step throws.
            track = t
            t.write(buf, 0, buf.size)
            // Loop the phrase for every level but 1.
            if (n > 1) t.setLoopPoints(0, buf.size, -1)
            // Per-level track volume.
            t.setVolume(when (n) { 1 -> 0.5f; 2 -> 0.8f; else -> 1.0f })
            // Level 1 plays the phrase once at half volume; loop count -1 repeats it until stop().
            t.play()
        } catch (_: Throwable) {}
    }

    private fun raiseAlarm() {
        try {
            // Saved before raising so stop() can restore it; if reading fails, nothing is saved or
            // raised.
            savedAlarmVol = am.getStreamVolume(AudioManager.STREAM_ALARM)
            am.setStreamVolume(AudioManager.STREAM_ALARM, am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0)
        } catch (_: Throwable) {}
    }

    /**
     * PRIORITY, ALARMS and NONE all count as on; a failed read counts as off.
     */
    private fun dndOn(): Boolean {
        val f = try { nm.currentInterruptionFilter } catch (_: Throwable) { NotificationManager.INTERRUPTION_FILTER_ALL }
        return f != NotificationManager.INTERRUPTION_FILTER_ALL &&
            f != NotificationManager.INTERRUPTION_FILTER_UNKNOWN
    }

    /**
     * NONE blocks everything; PRIORITY blocks alarms only if the policy lacks the alarm category,
     * checked on API 28–34 only; a failed read counts as not blocked.
     */
    private fun alarmsBlocked(): Boolean = try {
        when (nm.currentInterruptionFilter) {
            NotificationManager.INTERRUPTION_FILTER_NONE -> true
            NotificationManager.INTERRUPTION_FILTER_PRIORITY ->
                Build.VERSION.SDK_INT in 28..34 &&
                    (nm.notificationPolicy.priorityCategories and NotificationManager.Policy.PRIORITY_CATEGORY_ALARMS) == 0
            else -> false
        }
    } catch (_: Throwable) { false }

    /**
     * Needs policy access and blocked alarms; savedFilter is set only after the switch succeeds,
     * so stop() restores only a change that was made.
     */
    private fun openDnd(): Boolean {
        val access = try { nm.isNotificationPolicyAccessGranted } catch (_: Throwable) { false }
        if (!access || !alarmsBlocked()) return false
        return try {
            val was = nm.currentInterruptionFilter
            nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS)
            savedFilter = was
            true
        } catch (_: Throwable) { false }
    }

    /**
     * Level 1 buzzes once for 300 ms; other levels repeat the pattern wait 0, on 600, off 400, on
     * 600, off 900 (2.5 s) from index 0 until cancelled.
     */
    private fun vibrate(level: Int, a: AudioAttributes) {
        val v = vibrator ?: return
        val eff = when (level) {
            1 -> VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE)
            else -> VibrationEffect.createWaveform(longArrayOf(0, 600, 400, 600, 900), 0)
        }
        try { v.vibrate(eff, a) } catch (_: Throwable) {}
    }

    companion object {
        const val RATE = 44100
        // Length of one chime phrase in milliseconds.
        const val CYCLE_MS = 1500

        // ~1.5 s two-note chime (E6 then C6, with a 30 % second harmonic),
        // normalised to 0.9 FS.
        fun chime(): ShortArray {
            // 44100 × 1.5 = 66 150 samples, matching CYCLE_MS.
            val n = (RATE * 1.5).toInt()
            val pcm = DoubleArray(n)
            // Adds into pcm so overlapping notes sum, and drops samples past the buffer end.
            fun note(freq: Double, start: Double, dur: Double) {
                val s0 = (start * RATE).toInt(); val len = (dur * RATE).toInt()
                for (k in 0 until len) {
                    val idx = s0 + k; if (idx >= n) break
                    val t = k / RATE.toDouble()
                    // 5 ms linear attack, then exponential decay with a 0.28 s time constant; at t
                    // = 0.28 s the level is about 0.37.
                    val env = minOf(1.0, t / 0.005) * exp(-t / 0.28)
                    val sig = sin(2 * PI * freq * t) + 0.3 * sin(4 * PI * freq * t)
                    pcm[idx] += env * sig
                }
            }
            note(1318.5, 0.00, 0.70)
            // Starts at sample 12 348, while the first note is still sounding.
            note(1046.5, 0.28, 0.75)
            // The floor avoids dividing by zero if the buffer is silent.
            val peak = pcm.maxOf { abs(it) }.coerceAtLeast(1e-9)
            val out = ShortArray(n)
            // Scales the loudest sample to 0.9 × 32767 ≈ 29 490.
            for (i in 0 until n) out[i] = (pcm[i] / peak * 0.9 * Short.MAX_VALUE).toInt().toShort()
            return out
        }
    }
}
