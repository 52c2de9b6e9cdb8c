/*
 * Holds the app's session in one process-wide object: identity in SharedPreferences, the last
 * group snapshot, the socket handle and the bookkeeping for rings sent and received. Until init
 * runs, the preference-backed properties read as null or false and their writes are dropped.
 * Server messages enter through onMessage, which either updates the snapshot or passes ring
 * replies to the per-id send map. sendRing starts a watchdog tied to the generation counter that
 * onSocketOpen bumps, and onSocketOpen also resends stored answers.
 */
package app.welvevel

import android.content.Context
import android.content.SharedPreferences

import app.welvevel.logic.AppState
import app.welvevel.logic.Loc
import app.welvevel.logic.Proto
import app.welvevel.logic.Ring
import app.welvevel.logic.Ring.SendState
import app.welvevel.net.Api
import app.welvevel.net.ApiError
import app.welvevel.net.Socket

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

import org.json.JSONObject

// One process-wide place for the app's session: who we are (persisted), the last group-state snapshot,
// and the live socket with its ring events. Composables observe the flows.
object Repo {
    /**
     * SupervisorJob keeps one failed watchdog coroutine from cancelling the others launched here.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    lateinit var app: Context
        private set
    private var prefs: SharedPreferences? = null

    /**
     * Repeat calls do nothing because prefs is set on the first call. The stored token is copied
     * into Api, and a cached snapshot is restored if one parses; a parse failure is swallowed and
     * leaves state null.
     */
    fun init(ctx: Context) {
        if (prefs != null) return
        app = ctx.applicationContext
        prefs = app.getSharedPreferences("welvevel", Context.MODE_PRIVATE)
        Api.token = token
        prefs?.getString("state", null)?.let { s -> runCatching { state.value = Proto.parseState(JSONObject(s)) } }
    }

    /**
     * Reads give null and writes are dropped while prefs is still null; apply() writes to disk in
     * the background.
     */
    private fun str(k: String): String? = prefs?.getString(k, null)
    private fun put(k: String, v: String?) { prefs?.edit()?.putString(k, v)?.apply() }

    // --- persisted session -----------------------------------------------------------------
    var token: String?
        get() = str("token")
        set(v) { put("token", v); Api.token = v }
    var userId: String?
        get() = str("userId")
        set(v) = put("userId", v)
    var myName: String?
        get() = str("name")
        set(v) = put("name", v)
    var myColor: String?
        get() = str("color")
        set(v) = put("color", v)
    var groupId: String?
        get() = str("groupId")
        set(v) = put("groupId", v)
    var onboarded: Boolean
        get() = prefs?.getBoolean("onboarded", false) ?: false
        set(v) { prefs?.edit()?.putBoolean("onboarded", v)?.apply() }
    var emailLater: Boolean
        get() = prefs?.getBoolean("emailLater", false) ?: false
        set(v) { prefs?.edit()?.putBoolean("emailLater", v)?.apply() }

    /**
     * Only a stored, non-empty token counts, so an empty string reads as not registered.
     */
    val registered: Boolean get() = !token.isNullOrEmpty()

    // --- cached group state (cleared on sign-out) -------------------------------------------
    val state = MutableStateFlow<AppState?>(null)

    /**
     * The raw JSON is persisted only when given, so the copy in prefs is the last snapshot that
     * came over the socket. Snapshots pulled by refresh are not stored.
     */
    private fun setState(s: AppState, raw: JSONObject?) {
        state.value = s
        raw?.let { put("state", it.toString()) }
        // Keeps groupId valid: with groupId "a" and groups [b, c] it becomes "b", and with no
        // groups it becomes null.
        if (s.groups.none { it.groupId == groupId }) groupId = s.groups.firstOrNull()?.groupId
    }

    // Pull fresh state over REST. A 401 means the session is gone: clear it locally and flag authLost.
    val authLost = MutableStateFlow(false)
    /**
     * Errors other than 401 return null and leave the current state and session as they were.
     */
    suspend fun refresh(): AppState? {
        return try {
            val s = Api.state()
            setState(s, null)
            s
        } catch (e: ApiError) {
            if (e.status == 401) { signOutLocal(); authLost.value = true }
            null
        } catch (e: Exception) { null }
    }

    // --- my own last fix and battery --------------------------------------------------------
    val myLoc = MutableStateFlow<Pair<Loc, Long>?>(null)
    val myBatt = MutableStateFlow<Pair<Int, Boolean>?>(null)

    // --- socket ----------------------------------------------------------------------------
    @Volatile var socket: Socket? = null
    val connected = MutableStateFlow(false)
    /**
     * Returns false when there is no socket; otherwise it returns whatever Socket.send reports.
     */
    fun send(o: JSONObject): Boolean = socket?.send(o) ?: false

    // --- outgoing rings (status per id; no reply in time → offline + re-establish the connection) ---
    val ringSends = MutableStateFlow<Map<String, RingSend>>(emptyMap())
    /**
     * A concurrent set, because watchdog coroutines on Dispatchers.Default and message handling
     * can both remove ids.
     */
    private val unheard: MutableSet<String> = ConcurrentHashMap.newKeySet() // ids sent but not yet heard back
    @Volatile private var opens: Int = 0 // socket generation counter: lets the no-reply watchdog detect a reconnect

    // No reply within this window ⇒ mark the send offline, and bounce the connection
    // unless it has reconnected in the meantime.
    const val RING_REPLY_MS = 8_000L

    // Send a ring and start the reply watchdog.
    fun sendRing(to: String, level: Int): String {
        // XORs nanoTime with a random long and writes the result in base 36. A leading '-' from a
        // negative value is stripped, and at most 12 characters are kept.
        val id = (System.nanoTime() xor (Math.random() * Long.MAX_VALUE).toLong())
            .toString(36).trimStart('-').take(12)
        unheard.add(id)
        putSend(RingSend(id, to, level, SendState.SENDING))
        // Captured before sending, so any reopen during the wait makes opens differ from openNo.
        val openNo = opens
        val ok = send(Proto.ringMessage(id, to, level))
        // A failed write has nothing to wait for, so the id leaves unheard at once and the send
        // shows OFFLINE with no watchdog.
        if (!ok) {
            unheard.remove(id)
            updateSend(id, SendState.OFFLINE)
        } else scope.launch {
            delay(RING_REPLY_MS)
            // remove() returns true only if no server reply cleared the id first. This makes the
            // watchdog and fromServer mutually exclusive for each id.
            if (unheard.remove(id)) {
                updateSend(id, SendState.OFFLINE)
                // If the socket has reopened since the send, the new connection is left alone
                // rather than bounced.
                if (opens == openNo) socket?.restart() // re-establish the connection
            }
        }
        return id
    }
    private fun putSend(s: RingSend) = ringSends.update { it + (s.id to s) }
    /**
     * Unknown ids are ignored, and Ring.canMove can refuse the change. max is kept unless a new
     * one is given. answered stays true once OK or MUTED has been reached.
     */
    private fun updateSend(id: String, st: SendState, max: Int? = null) = ringSends.update { m ->
        val cur = m[id] ?: return@update m
        if (!Ring.canMove(cur.state, st)) m
        else m + (id to cur.copy(
            state = st, max = max ?: cur.max,
            answered = cur.answered || st == SendState.OK || st == SendState.MUTED,
        ))
    }

    // An authoritative server statement about id arrived → no watchdog will ever fire for it.
    private fun fromServer(id: String, st: SendState, max: Int? = null) {
        // Cleared before updating, so a watchdog firing later finds nothing to do.
        unheard.remove(id)
        updateSend(id, st, max)
    }

    // --- incoming rings ---------------------------------------------------------------------
    val incoming = MutableStateFlow<IncomingRing?>(null)
    val pendingInvite = MutableStateFlow<String?>(null)
    @Volatile var onIncomingRing: ((IncomingRing) -> Unit)? = null // optional hook; without one the ring is acked at once

    // Quiet window for the ring screen; reset when a fresh ring arrives.
    @Volatile var ringQuietUntil: Long = 0
    // Ring ids already handled, so a resent ring isn't taken as a new one.
    private val seenRings = LinkedHashSet<String>()
    private const val KEEP_MAX = 50 // bounds dedup sets AND the pending-answer queue

    /**
     * Rings without an id are dropped.
     */
    private fun onRing(o: JSONObject) {
        val id = o.optString("id")
        if (id.isEmpty()) return
        // The check and insert happen under one lock, so two deliveries of the same id cannot both
        // count as fresh.
        val fresh = synchronized(seenRings) {
            if (!seenRings.add(id)) false
            else {
                // LinkedHashSet iterates in insertion order, so the first element is the oldest.
                // Adding the 51st id evicts the earliest one, and a repeated id does not move to
                // the end.
                if (seenRings.size > KEEP_MAX) { // drop the oldest id
                    val it = seenRings.iterator(); it.next(); it.remove()
                }
                true
            }
        }
        // A duplicate leaves incoming and the quiet window unchanged.
        if (!fresh) {
            send(Proto.ringAck(id)) // already seen: just ack it again
            return
        }
        // The level defaults to 2 when absent, and every level goes through Ring.clamp.
        val inc = IncomingRing(id, o.optString("from"), o.optString("fromName"), Ring.clamp(o.optInt("level", 2)))
        ringQuietUntil = 0
        incoming.value = inc
        val hook = onIncomingRing
        if (hook != null) hook(inc) else send(Proto.ringAck(id))
    }

    // Answers recorded regardless of send status: over a dead socket send() returns false,
    // but the answer goes out when onSocketOpen flushes on reconnect.
    private class Answer(val msg: JSONObject, val at: Long) { var sent = false }
    /**
     * Guarded by synchronizing on the list itself in sendAnswer and onSocketOpen.
     */
    private val pendingAnswers = mutableListOf<Answer>()
    // Sent answers are kept this long, so every reconnect resends them.
    const val ANSWER_KEEP_MS = 5 * 60_000L

    // Send an answer now and keep it for re-resend on every reconnect until ANSWER_KEEP_MS passes.
    fun sendAnswer(id: String, ok: Boolean) {
        val now = System.currentTimeMillis()
        synchronized(pendingAnswers) {
            val a = Answer(Proto.ringAnswer(id, ok), now)
            // The answer is stored even when this write fails; sent stays false so it waits for
            // the next open.
            a.sent = send(a.msg)
            pendingAnswers.add(a)
            pruneAnswers(now)
        }
    }

    // Socket (re)opened (also the first open): bump the generation the watchdog checks, and resend
    // pending answers in order, stopping at the first failed write so nothing is silently skipped.
    fun onSocketOpen() {
        opens++
        val now = System.currentTimeMillis()
        synchronized(pendingAnswers) {
            // Already-sent answers are written again as well. If answers A, B and C are stored and
            // the write of B fails, A is marked sent and C is not attempted.
            for (a in pendingAnswers) {
                if (!send(a.msg)) break
                a.sent = true
            }
            pruneAnswers(now)
        }
    }

    // Bounds two ways: sent and too old, and too many.
    private fun pruneAnswers(now: Long) {
        // Unsent answers never age out; only the count cap below removes them.
        pendingAnswers.removeAll { it.sent && now - it.at >= ANSWER_KEEP_MS }
        // Trims from the front, dropping the oldest answers first until 50 remain.
        while (pendingAnswers.size > KEEP_MAX) pendingAnswers.removeAt(0)
    }

    // Clear the local session: stored prefs, API token and cached state.
    fun signOutLocal() {
        // Clears every key, including onboarded, emailLater and the cached snapshot. The socket,
        // the ring maps and the location and battery flows are left untouched.
        prefs?.edit()?.clear()?.apply()
        Api.token = null
        state.value = null
    }

    // --- event router -----------------------------------------------------------------------
    fun onMessage(o: JSONObject) {
        // Message types not listed here are ignored.
        when (o.optString("t")) {
            "state" -> setState(Proto.parseState(o), o)
            "person" -> {
                // A message without a person object returns from onMessage without changing
                // anything.
                val per = Proto.parsePerson(o.optJSONObject("person") ?: return)
                // If no snapshot is loaded yet, state stays null.
                state.update { it?.withPerson(per) }
            }
            // Every ring reply below means the server heard the send, so the watchdog entry is cleared.
            "ringSent" -> fromServer(
                o.optString("id"),
                // delivered, else still sending while the recipient is online, else queued
                if (o.optBoolean("delivered")) SendState.DELIVERED
                else if (o.optBoolean("online")) SendState.SENDING else SendState.QUEUED,
            )
            "ringOk" -> fromServer(o.optString("id"), SendState.OK)
            "ringMuted" -> fromServer(o.optString("id"), SendState.MUTED)
            "ringErr" -> {
                // A missing id becomes "", which updateSend ignores because no such entry exists.
                val id = o.optString("id")
                when (o.optString("error")) {
                    "not-allowed" -> fromServer(id, SendState.NOT_ALLOWED, if (o.has("max") && !o.isNull("max")) o.optInt("max") else null)
                    "too-many" -> fromServer(id, SendState.TOO_MANY)
                    else -> fromServer(id, SendState.FAILED)
                }
            }
            "ring" -> onRing(o)
        }
    }
}
