/*
 * Runs a foreground service that keeps the socket connected, tracks the device's location and
 * battery, and plays incoming rings. onCreate first tries to promote to foreground. Only if that
 * works does it wire the ring callback, the socket, the battery receiver, the network callback,
 * location updates and a two-minute heartbeat. Location fixes and battery changes feed sendNow,
 * which sends over the socket or falls back to HTTP. A ring goes through ring, then either answer
 * (from notification actions via onStartCommand) or a timeout, and ends in snooze or endRing. All
 * of this shares the ringing field and Repo.incoming, and runs on the main looper.
 */
package app.welvevel.service

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import app.welvevel.IncomingRing
import app.welvevel.R
import app.welvevel.Repo
import app.welvevel.logic.Cadence
import app.welvevel.logic.Fmt
import app.welvevel.logic.Heb
import app.welvevel.logic.Loc
import app.welvevel.logic.Proto
import app.welvevel.logic.Ring
import app.welvevel.net.Api
import app.welvevel.net.Socket
import app.welvevel.ring.RingPlayer
import app.welvevel.ui.IncomingActivity
import app.welvevel.ui.MainActivity

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.update

class WelvevelService : Service() {

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others, such as the
     * incoming-ring collector. Cancelled in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Main-looper handler that carries the heartbeat, the snooze re-ring (again) and the urgent
     * cap (urgentCap). onDestroy clears all of them at once.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * lm, nm and player are assigned before the foreground attempt, so onDestroy can use them even
     * after onCreate returns early.
     */
    private lateinit var lm: LocationManager
    private lateinit var nm: NotificationManager
    private lateinit var player: RingPlayer
    private var socket: Socket? = null

    /** True only once startForeground has actually run. */
    private var up = false

    /**
     * Tracks whether listener is registered, so stopLocation only calls removeUpdates after a
     * request.
     */
    private var listening = false
    /**
     * Newest accepted fix, with its timestamp in lastAt. Null until the first fix, so sendNow
     * sends nothing before then.
     */
    private var last: Loc? = null
    private var lastAt: Long? = null
    /**
     * Wall-clock time of the last send attempt. The heartbeat and Cadence.shouldSend both read it.
     */
    private var lastSentAt: Long? = null
    /**
     * Result of Cadence.moving on the latest fix. When it flips, location updates are requested
     * again at the other interval.
     */
    private var moving = false
    /**
     * Interval used for location requests. onFix also uses it as the window in which a coarse fix
     * may be ignored. Holds 120 s until startLocation sets it.
     */
    private var intervalMs = Cadence.STILL_MS

    /** The ring currently playing -- may be older than Repo.incoming under a snooze. */
    private var ringing: IncomingRing? = null

    override fun onBind(intent: Intent?): IBinder? = null

    // ── lifecycle ─────────────────────────────────────────

    override fun onCreate() {
        super.onCreate()
        // Repo must be ready before the ring callback, socket and flows below touch it.
        Repo.init(this)
        channels(this)
        lm = getSystemService(LocationManager::class.java)!!
        nm = getSystemService(NotificationManager::class.java)!!
        // The lambda is the player's timeout callback. It ends the ring as missed.
        player = RingPlayer(this) { ringTimedOut() }

        // ── promote to foreground BEFORE anything else ──
        // If no foreground type can be used, leave a note and stop.
        up = goForeground()
        // If promotion fails, nothing else is set up. onStartCommand then only relays notification
        // answers, and onDestroy tolerates the missing receivers.
        if (!up) { giveUp(); return }

        // We are up, so a "stopped" note is stale.
        nm.cancel(NOTE_STOPPED)

        // Acknowledges the ring at once, then posts ring() to the main looper so that all ring
        // state changes happen on one thread.
        Repo.onIncomingRing = { r ->
            Repo.send(Proto.ringAck(r.id))
            handler.post { ring(r) }
        }

        socket = Socket(
            tokenProvider = { Repo.token },
            onMessage     = { Repo.onMessage(it) },
            onOpenChange  = {
                Repo.connected.value = it
                if (it) {
                    Repo.onSocketOpen()
                    // Each time the socket opens, the current position is sent urgently. That
                    // makes sendNow use HTTP if the socket send still fails.
                    handler.post { sendNow(urgent = true) }
                }
            },
        ).also { Repo.socket = it; it.start() }

        // End the ring once the incoming ring is cleared.
        scope.launch {
            // Ends the ring whenever the incoming ring is cleared elsewhere. endRing sets ringing
            // to null before it updates incoming, so its own update does not trigger this again.
            Repo.incoming.collect { r ->
                if (r == null && ringing != null) endRing(missed = false)
            }
        }

        // Battery, piggy-backed on location messages.
        ContextCompat.registerReceiver(
            this, battRx, IntentFilter(Intent.ACTION_BATTERY_CHANGED), ContextCompat.RECEIVER_NOT_EXPORTED,
        )?.let { readBattery(it) }

        // Reconnect the moment the network comes back.
        getSystemService(ConnectivityManager::class.java)
            ?.registerDefaultNetworkCallback(netCb)

        startLocation()
        // The first heartbeat runs two minutes after start. Each run schedules the next.
        handler.postDelayed(heartbeat, Cadence.STILL_MS)
    }

    /**
     * Returns START_STICKY once promoted; START_NOT_STICKY when promotion failed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!up) {
            // Promotion failed, but an answer from the notification is still sent.
            val a = intent?.action
            // onCreate stopped here, so the answer goes through Repo directly instead of through
            // answer().
            if ((a == ACTION_RING_OK || a == ACTION_RING_MUTE) && intent != null) {
                intent.getStringExtra("id")?.let { Repo.sendAnswer(it, a == ACTION_RING_OK) }
            }
            return START_NOT_STICKY
        }
        when (intent?.action) {
            // goForeground runs again with the current permission state. For example, granting
            // location after start lets the service re-promote with the location type. Its result
            // is ignored here.
            ACTION_REFRESH   -> { goForeground(); startLocation(); socket?.kick() }
            ACTION_RING_OK   -> answer(intent?.getStringExtra("id"), ok = true)
            ACTION_RING_MUTE -> answer(intent?.getStringExtra("id"), ok = false)
        }
        return START_STICKY
    }

    private val netCb = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) { socket?.kick() }
    }

    private val battRx = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) = readBattery(i)
    }

    /**
     * Reads level, scale and status from either the sticky intent or a live broadcast.
     */
    private fun readBattery(i: Intent) {
        val lvl = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val max = i.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
        val st  = i.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        val charging = st == BatteryManager.BATTERY_STATUS_CHARGING ||
                       st == BatteryManager.BATTERY_STATUS_FULL
        // A missing level or a zero scale leaves myBatt unchanged. This also prevents a division
        // by zero.
        if (lvl < 0 || max <= 0) return
        // Example: level 37 with scale 50 gives 74.
        val pct = lvl * 100 / max
        val prev = Repo.myBatt.value
        Repo.myBatt.value = pct to charging
        // Send at once when charging flips or the level crosses 20%.
        if (prev != null && (prev.second != charging || (prev.first < Fmt.LOW_BATT) != (pct < Fmt.LOW_BATT))) {
            sendNow(urgent = true)
        }
    }

    override fun onDestroy() {
        // Removes the heartbeat, again and urgentCap, so none of them fire after destruction.
        handler.removeCallbacksAndMessages(null)
        stopLocation()
        // After an early return from onCreate, the receiver and callback were never registered.
        // Unregistering them throws, so both calls are wrapped.
        runCatching { unregisterReceiver(battRx) }
        runCatching {
            getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(netCb)
        }
        player.stop()
        Repo.onIncomingRing = null
        Repo.socket = null
        socket?.stop()
        scope.cancel()
        super.onDestroy()
    }

    // ── foreground / notifications ──────────────────────────

    /** Is ANY location permission held? Coarse counts too. */
    private fun hasLocationPerm(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Request code 0 is used for the open-app intent. The ring notification uses codes 1 to 3.
     */
    private fun openApp(): PendingIntent = PendingIntent.getActivity(
        this, 0, Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_IMMUTABLE,
    )

    private fun serviceNote(textRes: Int) = NotificationCompat.Builder(this, CH_SERVICE)
        .setSmallIcon(R.drawable.ic_stat)
        .setContentTitle(getString(R.string.service_title))
        .setContentText(getString(textRes))
        .setStyle(NotificationCompat.BigTextStyle().bigText(getString(textRes)))
        .setOngoing(true)
        .setContentIntent(openApp())
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .build()

    /**
     * Promote to foreground with the best type the current permission state
     * allows. Returns false only if no attempt succeeded.
     */
    private fun goForeground(): Boolean {
        val loc = hasLocationPerm()

        // Below 34, the location type is always requested, with or without permission. Only the
        // notification text changes.
        if (Build.VERSION.SDK_INT < 34) {
            return tryForeground(
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION,
                if (loc) R.string.service_text else R.string.service_text_noloc,
            )
        }

        // 14+: try `location` when the permission is held, else fall back to
        // the special-use type.
        if (loc && tryForeground(ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION, R.string.service_text)) return true
        // Special-use is the fallback. The "wait" text applies when location permission is held
        // but the location type was refused.
        if (tryForeground(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
            if (loc) R.string.service_text_wait else R.string.service_text_noloc)) return true
        return false
    }

    /**
     * startForeground throws when the type is not allowed. That exception becomes false, so
     * goForeground can try the next type.
     */
    private fun tryForeground(type: Int, textRes: Int): Boolean = runCatching {
        ServiceCompat.startForeground(this, NOTE_SERVICE, serviceNote(textRes), type)
    }.isSuccess

    /** Leave a visible note rather than dying in silence. */
    private fun giveUp() {
        val note = NotificationCompat.Builder(this, CH_ALERT)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle(getString(R.string.stopped_title))
            .setContentText(getString(R.string.stopped_text))
            .setContentIntent(openApp())
            .setAutoCancel(true)
            .build()
        runCatching { nm.notify(NOTE_STOPPED, note) }
        // stopSelf still triggers onDestroy, which tolerates the partly built state.
        stopSelf()
    }

    /** Called by the player when the ring times out unanswered. */
    private fun ringTimedOut() { if (ringing != null) endRing(missed = true) }

    // ── location ──────────────────────────────────────────

    @SuppressLint("MissingPermission")
    private fun startLocation() {
        // Without any location permission, no updates are requested and listening stays false.
        if (!hasLocationPerm()) return
        // Clears an earlier registration, so restarting at a new interval never leaves two
        // listeners.
        stopLocation()
        intervalMs = Cadence.interval(moving)
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        for (p in providers) {
            // Only enabled providers are requested. A failure on one provider does not stop the
            // other.
            if (runCatching { lm.isProviderEnabled(p) }.getOrDefault(false)) {
                runCatching { lm.requestLocationUpdates(p, intervalMs, 0f, listener, Looper.getMainLooper()) }
            }
        }
        // Set even if no provider was registered. The removeUpdates call in stopLocation is
        // wrapped in runCatching.
        listening = true

        // Seed with the newest last-known fix when we have none yet.
        if (last == null) {
            // Of the last-known fixes from GPS and network, the one with the newest time goes
            // through onFix. That can already send a position.
            providers.mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
                .maxByOrNull { it.time }?.let(::onFix)
        }
    }

    private fun stopLocation() {
        if (listening) runCatching { lm.removeUpdates(listener) }
        listening = false
    }

    private val listener = object : LocationListener {
        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(p: String?, s: Int, e: Bundle?) {}
        override fun onProviderEnabled(p: String) {}
        override fun onProviderDisabled(p: String) {}
        override fun onLocationChanged(l: Location) = onFix(l)
    }

    private fun onFix(l: Location) {
        // Use the fix's own time unless it is unset or too far in the future.
        val now = System.currentTimeMillis()
        // Example: a fix time of 0, or one more than a minute ahead of the clock, is replaced by
        // now.
        val fixAt = if (l.time in 1..(now + 60_000)) l.time else now

        // A coarse network fix must not wipe a good fix.
        val prev = last
        // Example: previous accuracy 10 m, then a network fix at 25 m arrives 30 s later with a
        // 120 s interval. The new fix is dropped and the state is unchanged.
        if (prev != null && lastAt != null && fixAt - lastAt!! < intervalMs &&
            l.accuracy > prev.acc * 2 && l.provider == LocationManager.NETWORK_PROVIDER) return

        val loc = Loc(
            lat = l.latitude, lon = l.longitude, acc = l.accuracy.toDouble(),
            speed = if (l.hasSpeed()) l.speed.toDouble() else 0.0,
            bearing = if (l.hasBearing()) l.bearing.toDouble() else 0.0,
        )
        val was = moving
        // Movement is judged from the previous fix and its time, so prev and lastAt must be read
        // before they are replaced.
        moving = Cadence.moving(prev, lastAt, loc, fixAt)
        last = loc
        lastAt = fixAt
        Repo.myLoc.value = loc to fixAt

        // Cadence decides whether to send, using the last send time and whether movement just
        // changed.
        if (Cadence.shouldSend(lastSentAt, now, moving, was)) sendNow(urgent = false)
        // Re-request at the other cadence.
        if (moving != was) startLocation()
    }

    // ── send ──────────────────────────────────────────────

    private val heartbeat = object : Runnable {
        override fun run() {
            val now = System.currentTimeMillis()
            // The 1 s slack makes a send about 119 s ago still count as due. Example: a location
            // send at t=1 s and a heartbeat at t=120 s gives a gap of 119 s, so it sends. A send
            // at t=1.5 s gives a gap of 118.5 s, so this beat is skipped.
            if (lastSentAt == null || now - lastSentAt!! >= 119_000L) sendNow(urgent = true)
            handler.postDelayed(this, Cadence.STILL_MS)
        }
    }

    private fun sendNow(urgent: Boolean) {
        // Before the first fix, nothing is sent, heartbeats included.
        val loc = last ?: return
        val now = System.currentTimeMillis()
        // A hidden user sends nothing.
        if (Repo.state.value?.me?.hidden(now) == true) return

        val b = Repo.myBatt.value
        val msg = Proto.locMessage(loc, b?.first, b?.second ?: false, lastAt ?: now)
        // Recorded before the send is tried, so a skipped or failed fallback still counts for the
        // heartbeat and for Cadence.
        lastSentAt = now

        // Repo.send returns false when the socket did not take the message.
        if (!Repo.send(msg)) {
            // Socket not open. While it is connected, only forced sends fall
            // back to HTTP.
            if (!urgent && Repo.connected.value) return
            // The HTTP post runs on the IO dispatcher. Its failures are swallowed, and nothing
            // retries it here.
            scope.launch(Dispatchers.IO) { runCatching { Api.postLoc(msg) } }
        }
    }

    // ── incoming ring ──────────────────────────────────

    private fun incomingIntent() =
        Intent(this, IncomingActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION)

    /**
     * FLAG_UPDATE_CURRENT replaces the "id" extra on an existing PendingIntent with the same
     * action and code, so the buttons always carry the newest ring id.
     */
    private fun action(action: String, code: Int, id: String?): PendingIntent =
        PendingIntent.getService(this, code,
            Intent(this, WelvevelService::class.java).setAction(action).putExtra("id", id),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    /**
     * Runs on the main looper, both for new rings and when again fires after a snooze.
     */
    private fun ring(r: IncomingRing) {
        // Only ring what is still the current incoming ring.
        if (Repo.incoming.value?.id != r.id) return

        // A different ring replaces this one: record the old one as missed.
        ringing?.let { prev -> if (prev.id != r.id) runCatching { nm.notify(NOTE_MISSED, missedNote(prev)) } }

        // A new or repeated ring clears any pending snooze and cap. The cap is posted again below.
        handler.removeCallbacks(again)
        handler.removeCallbacks(urgentCap)
        ringing = r
        // Clears any snooze window, because the ring is audible again.
        Repo.ringQuietUntil = 0
        player.start(r.level)
        // The old notification is cancelled first, so the ring notification is posted anew rather
        // than updated in place.
        nm.cancel(NOTE_RING)
        nm.notify(NOTE_RING, ringNote(r))
        if (r.level >= 4) {
            // The cap counts from r.at, so re-rings after snoozes do not extend it. Example: a
            // ring created 2 minutes ago is ended as missed in 8 minutes.
            handler.postDelayed(urgentCap, (r.at + URGENT_MAX_MS - System.currentTimeMillis()).coerceAtLeast(0))
        }

        // Only bring our own Activity forward when the app is in front; the
        // notification carries it as a full-screen intent otherwise.
        if (MainActivity.resumed) runCatching { startActivity(incomingIntent()) }
    }

    /**
     * Urgent rings (level 4 and up) go to the channel that bypasses Do Not Disturb. Ordinary rings
     * go to the soft channel.
     */
    private fun ringNote(r: IncomingRing): Notification {
        val urgent = r.level >= 4

        // Request code 1 keeps this activity intent apart from the service actions, which use
        // codes 2 and 3.
        val full = PendingIntent.getActivity(this, 1, incomingIntent(),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val mute = action(ACTION_RING_MUTE, 3, r.id)

        return NotificationCompat.Builder(this, if (urgent) CH_RING else CH_RING_SOFT)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle(getString(R.string.ring_title, Heb.pre("\u05de", r.fromName)))
            .setContentText(Ring.incomingPill(r.level))
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setFullScreenIntent(full, true)
            .setContentIntent(full)
            // Dismissing the notification counts as mute.
            .setOngoing(true)
            .setDeleteIntent(mute)
            .addAction(0, getString(R.string.im_ok), action(ACTION_RING_OK, 2, r.id))
            .addAction(0, getString(if (urgent) R.string.mute_minute else R.string.mute), mute)
            .build()
    }

    /**
     * Every answer to a ring goes through here.
     */
    private fun answer(id: String?, ok: Boolean) {
        // Prefers the ring that is playing. Under a snooze it may differ from Repo.incoming.
        val r = ringing ?: Repo.incoming.value
        // With no id and no known ring, there is nothing to answer, so the method returns without
        // sending.
        val answerId = id ?: r?.id ?: return
        Repo.sendAnswer(answerId, ok)

        // An answer to another ring must not silence the current one.
        if (r != null && r.id != answerId) return

        // Muting an urgent ring only snoozes it for a minute. Any other answer ends it as
        // answered.
        if (!ok && r != null && r.level >= 4) snooze(r) else endRing(missed = false)
        IncomingActivity.finishAll()
    }

    /**
     * Keeps ringing set, so the cap and the collector still see a live ring while the player is
     * silent.
     */
    private fun snooze(r: IncomingRing) {
        player.stop()
        ringing = r
        Repo.ringQuietUntil = System.currentTimeMillis() + URGENT_SNOOZE_MS
        handler.removeCallbacks(again)
        // After the snooze, again replays the ring. ring() drops it if Repo.incoming has moved on.
        handler.postDelayed(again, URGENT_SNOOZE_MS)
    }

    private val again = Runnable { ringing?.let(::ring) }
    private val urgentCap = Runnable { if (ringing != null) endRing(missed = true) }

    /**
     * End the ring. [missed] is true only when it ended unanswered.
     */
    private fun endRing(missed: Boolean) {
        // Falls back to Repo.incoming, so a ring that never reached ring() is still cleared.
        val r = ringing ?: Repo.incoming.value
        ringing = null
        player.stop()
        handler.removeCallbacks(again)
        handler.removeCallbacks(urgentCap)
        nm.cancel(NOTE_RING)
        Repo.ringQuietUntil = 0

        // Clear what we ended, not whatever is current.
        if (r != null) Repo.incoming.update { cur -> if (cur?.id == r.id) null else cur }
        // The missed note replaces any earlier one, because every missed note uses the same id.
        if (missed && r != null) runCatching { nm.notify(NOTE_MISSED, missedNote(r)) }
    }

    /**
     * r.at is formatted as hours and minutes in the device's default time zone. Locale.US fixes
     * the digits.
     */
    private fun missedNote(r: IncomingRing) = NotificationCompat.Builder(this, CH_ALERT)
        .setSmallIcon(R.drawable.ic_stat)
        .setContentTitle(getString(R.string.missed_title, Heb.pre("\u05de", r.fromName)))
        .setContentText(getString(R.string.missed_text,
            SimpleDateFormat("HH:mm", Locale.US).format(Date(r.at))))
        .setContentIntent(openApp())
        .setAutoCancel(true)
        .build()

    companion object {
        const val CH_SERVICE    = "service"
        const val CH_RING       = "ring"        // urgent: bypasses DnD
        const val CH_RING_SOFT  = "ring_soft"   // ordinary: does not bypass DnD
        const val CH_ALERT      = "alert"       // missed ring, stopped service
        const val NOTE_SERVICE  = 1
        const val NOTE_RING     = 2
        const val NOTE_STOPPED = 3
        const val NOTE_MISSED   = 4

        const val ACTION_REFRESH    = "app.welvevel.REFRESH"
        const val ACTION_RING_OK    = "app.welvevel.RING_OK"
        const val ACTION_RING_MUTE  = "app.welvevel.RING_MUTE"

        // An urgent ring is capped at 10 minutes from r.at. Each urgent mute snoozes it for 1
        // minute.
        const val URGENT_MAX_MS     = 600_000L
        const val URGENT_SNOOZE_MS  = 60_000L

        /**
         * Channels. Importance cannot change after creation, so the ring
         * channels are split up front.
         */
        fun channels(ctx: Context) {
            val nm = ctx.getSystemService(NotificationManager::class.java)!!
            nm.createNotificationChannel(NotificationChannel(
                CH_SERVICE, ctx.getString(R.string.ch_service), NotificationManager.IMPORTANCE_LOW)
                .apply { setShowBadge(false) })
            nm.createNotificationChannel(NotificationChannel(
                CH_RING, ctx.getString(R.string.ch_ring), NotificationManager.IMPORTANCE_HIGH)
                .apply { setBypassDnd(true); setSound(null, null); enableVibration(false)
                         lockscreenVisibility = Notification.VISIBILITY_PUBLIC })
            nm.createNotificationChannel(NotificationChannel(
                CH_RING_SOFT, ctx.getString(R.string.ch_ring_soft), NotificationManager.IMPORTANCE_HIGH)
                .apply { setBypassDnd(false); setSound(null, null); enableVibration(false)
                         lockscreenVisibility = Notification.VISIBILITY_PUBLIC })
            nm.createNotificationChannel(NotificationChannel(
                CH_ALERT, ctx.getString(R.string.ch_alert), NotificationManager.IMPORTANCE_DEFAULT))
        }

        /**
         * Start the service, only when registered.
         */
        fun start(ctx: Context, action: String = ACTION_REFRESH) {
            // Repo is initialised before it is asked whether the user is registered. Any exception
            // from the start call is swallowed.
            Repo.init(ctx)
            if (!Repo.registered) return
            val i = Intent(ctx, WelvevelService::class.java).setAction(action)
            runCatching { ContextCompat.startForegroundService(ctx, i) }
        }

        /**
         * Does not throw. If the service cannot be started, the answer for the
         * ring id is sent directly.
         */
        fun send(ctx: Context, action: String, id: String?) {
            runCatching {
                // Uses a plain startService. If that fails, an answer with an id is still sent
                // through Repo, and a null id sends nothing.
                ctx.startService(Intent(ctx, WelvevelService::class.java).setAction(action).putExtra("id", id))
            }.onFailure { if (id != null) Repo.sendAnswer(id, ok = action == ACTION_RING_OK) }
        }
    }
}
