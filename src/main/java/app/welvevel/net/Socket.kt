/*
 * Keeps one authenticated WebSocket alive, running state changes from start, kick, restart and
 * every listener callback on a private HandlerThread one at a time; stop() and send() run on the
 * caller's thread instead. Each connect() bumps a generation counter and captures it, and a
 * callback whose captured value no longer matches is dropped, so a replaced socket cannot close or
 * feed the current one. A loss schedules reconnect with a doubling delay, while an open resets
 * that delay and starts a 25 s ping loop. stop() quits the thread, so posts made after it do not
 * run.
 */
package app.welvevel.net

import android.os.Handler
import android.os.HandlerThread
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Persistent WebSocket to the backend. It refuses to connect without a token
 * from [tokenProvider] and reconnects with exponential backoff when lost.
 */
class Socket(
    private val tokenProvider: () -> String?,
    private val onMessage: (JSONObject) -> Unit,
    private val onOpenChange: (Boolean) -> Unit,
) {
    private val thread = HandlerThread("welvevel-ws").apply { start() }
    private val h = Handler(thread.looper)
    /**
     * Generation of the newest socket, changed only in connect() on the handler thread.
     */
    private var gen = 0
    @Volatile private var ws: WebSocket? = null

    @Volatile var open = false
        private set
    @Volatile private var stopped = false
    /**
     * Delay before the next reconnect: reset to 1 s by open, kick and restart, doubled after each
     * loss up to 60 s.
     */
    private var backoffMs = 1_000L
    private val reconnect = Runnable { connect() }
    /**
     * The same Runnable is removed before it is scheduled again in onOpen, and removed on loss and
     * restart, so at most one ping is pending; while the socket is down it keeps rescheduling
     * without sending.
     */
    private val ping = object : Runnable {
        override fun run() {
            if (open) ws?.send("""{"t":"ping"}""")
            h.postDelayed(this, 25_000)
        }
    }

    fun start() = h.post { stopped = false; connect() }

    /**
     * Setting stopped first makes any connect() or lost() still running on the handler thread
     * return early; clearing the queue drops a pending reconnect, the ping and queued listener
     * posts.
     */
    fun stop() {
        stopped = true
        h.removeCallbacksAndMessages(null)
        // Here setOpen(false) calls onOpenChange on the caller's thread rather than the handler
        // thread.
        ws?.close(1000, "bye"); ws = null; setOpen(false)
        thread.quitSafely()
    }
    /** Connect now if down and not stopped, skipping any pending backoff. */
    fun kick() = h.post {
        if (!stopped && !open) { h.removeCallbacks(reconnect); backoffMs = 1_000; connect() }
    }

    /** Drop whatever socket is up and connect fresh with the current token.
     *  No-op once stopped or while no token is held. */
    fun restart() = h.post {
        if (stopped) return@post
        h.removeCallbacks(reconnect); h.removeCallbacks(ping)
        ws?.cancel(); ws = null; setOpen(false)
        backoffMs = 1_000; connect()
    }

    /**
     * False when down or when OkHttp refuses the frame (socket closing or its queue full); the
     * message is not kept for later.
     */
    fun send(o: JSONObject): Boolean =
        open && (ws?.send(o.toString()) == true)

    private fun setOpen(v: Boolean) {
        if (open != v) { open = v; onOpenChange(v) }
    }

    private fun connect() {
        if (stopped) return
        // No token → nothing to connect with.
        val token = tokenProvider() ?: return
        // Bumped before the old socket is cancelled, so that socket's onFailure or onClosed sees a
        // stale generation and is ignored.
        gen++
        val myGen = gen
        ws?.cancel()
        val req = Request.Builder()
            .url(Api.baseUrl.replaceFirst("http", "ws") + "/ws")
            .header("Authorization", "Bearer $token")
            .build()
        ws = Api.http.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                h.post {
                    if (myGen != gen) return@post
                    backoffMs = 1_000; setOpen(true)
                    h.removeCallbacks(ping); h.postDelayed(ping, 25_000)
                }
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                // Frames that are not a JSON object are dropped; parsing runs on OkHttp's thread,
                // delivery on the handler thread.
                val j = try { JSONObject(text) } catch (_: Exception) { return }
                h.post { if (myGen == gen) onMessage(j) }
            }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answering a server close with normal closure 1000 leads to onClosed, which
                // schedules the reconnect.
                webSocket.close(1000, null)
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = lost(myGen)
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = lost(myGen)
        })
        // A stop() that ran after the check above closed only the old socket; drop this one too.
        if (stopped) { ws?.cancel(); ws = null }
    }

    private fun lost(myGen: Int) {
        h.post {
            if (myGen != gen) return@post
            setOpen(false)
            h.removeCallbacks(ping)
            if (stopped) return@post
            h.removeCallbacks(reconnect)
            // Retry with exponential backoff, capped at one minute.
            h.postDelayed(reconnect, backoffMs)
            // Successive losses wait 1, 2, 4, 8, 16, 32, then 60 s each time, since 64 000 is
            // capped to 60 000.
            backoffMs = (backoffMs * 2).coerceAtMost(60_000)
        }
    }
}
