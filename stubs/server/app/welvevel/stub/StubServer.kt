/*
 * Stand-in for the app's backend, which this repo doesn't hold: a small REST + WebSocket server on
 * 127.0.0.1 (OkHttp's MockWebServer with a dispatcher). It keeps users, groups, invites,
 * locations and sharing choices in memory, answers every endpoint net/Api calls in the shapes
 * logic/Proto parses, and relays locations and rings between connected users. No mail goes out.
 * Run alone: `mvn -B test-compile` then the class's main, or let launch/Launch.kt start it.
 */
package app.welvevel.stub

import app.welvevel.logic.Fmt
import java.net.InetAddress
import java.util.UUID
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class StubServer : Dispatcher() {
    private class User(val id: String, var name: String, val token: String, val color: String) {
        var kidDefaultSeesMe = true
        var stopAll = false
        var pauseUntil: Long? = null
        var email: String? = null
        var loc: JSONObject? = null
        /** People I don't share with, and since when. */
        val noShare = HashMap<String, Long>()
        /** Up to which ring level each person may ring me. */
        val allow = HashMap<String, Int>()
        val sockets = mutableListOf<WebSocket>()
        fun shares(now: Long) = !stopAll && (pauseUntil ?: 0) <= now
    }
    private class Member(val uid: String, var kid: Boolean, val joinedAt: Long, val invitedBy: String?)
    private class Group(val id: String, var name: String, var admin: String, val members: MutableList<Member>)
    private class Invite(val gid: String, val from: String, val kid: Boolean, val kidSeesMe: Boolean, val expiresAt: Long)
    private class Ring(val id: String, val from: String, val to: String, val msg: JSONObject, val at: Long)
    private class Fail(val status: Int, val code: String) : Exception(code)

    private val web = MockWebServer().also { it.dispatcher = this }
    private val users = LinkedHashMap<String, User>()
    private val groups = LinkedHashMap<String, Group>()
    private val invites = HashMap<String, Invite>()
    private val rings = LinkedHashMap<String, Ring>()
    private var next = 0

    /** Starts on 127.0.0.1 and returns the base URL to give the app. */
    fun start(port: Int = 0): String {
        web.start(InetAddress.getByName("127.0.0.1"), port)
        return web.url("/").toString().trimEnd('/')
    }

    /** Set while stopping, so the app's reconnects are turned away instead of holding the server up. */
    @Volatile private var closing = false

    /** Not Dispatcher.shutdown: MockWebServer calls that itself while it stops. */
    fun stop() { closing = true; dropSockets(); web.shutdown() }

    /** Ends every open WebSocket, as a server restart would. */
    @Synchronized fun dropSockets() = users.values.forEach { u -> u.sockets.toList().forEach { it.close(1001, "restart") } }

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        if (closing) return MockResponse().setResponseCode(503)
        val path = request.requestUrl?.encodedPath ?: ""
        val parts = path.trim('/').split('/')
        val body = request.body.readUtf8().let { if (it.isBlank()) JSONObject() else JSONObject(it) }
        val token = request.getHeader("Authorization")?.removePrefix("Bearer ")
        val u = users.values.find { it.token == token }
        return try {
            if (path == "/ws") {
                if (u == null) throw Fail(401, "unauthorized")
                return MockResponse().withWebSocketUpgrade(socket(u))
            }
            val out = when {
                path == "/api/register" -> register(body)
                request.method == "GET" && parts.size == 3 && parts[1] == "invites" -> inviteInfo(invite(parts[2]))
                u == null -> throw Fail(401, "unauthorized")
                else -> route(u, request.method ?: "", parts.drop(1), body)
            }
            if (parts.getOrNull(1) != "state") pushStates()
            MockResponse().setBody(out.toString())
        } catch (f: Fail) {
            MockResponse().setResponseCode(f.status).setBody(JSONObject().put("error", f.code).toString())
        }
    }

    private fun route(u: User, method: String, p: List<String>, b: JSONObject): JSONObject {
        val ok = JSONObject()
        // Ids in the path become "*": groups/g1/members/u2 is groups/*/members/*.
        val key = p.mapIndexed { i, s -> if ((i == 1 && p[0] != "me") || (i == 3 && p[2] == "members")) "*" else s }
        when ("$method ${key.joinToString("/")}") {
            "PATCH me" -> {
                if (b.has("name")) u.name = name(b)
                if (b.has("kidDefaultSeesMe")) u.kidDefaultSeesMe = b.getBoolean("kidDefaultSeesMe")
            }
            "GET state" -> return state(u)
            "PUT me/email" -> {
                val e = b.optString("email").trim()
                if (!Fmt.looksLikeEmail(e)) throw Fail(400, "bad-email")
                u.email = e
                return ok.put("sent", false)
            }
            "DELETE me/email" -> u.email = null
            "POST groups" -> {
                val g = Group("g${++next}", name(b), u.id, mutableListOf(Member(u.id, false, now(), null)))
                groups[g.id] = g
                return ok.put("groupId", g.id)
            }
            "PATCH groups/*" -> admin(u, p[1]).name = name(b)
            "POST groups/*/leave" -> {
                val g = group(u, p[1])
                g.members.removeAll { it.uid == u.id }
                if (g.members.isEmpty()) groups.remove(g.id) else if (g.admin == u.id) g.admin = g.members[0].uid
            }
            "DELETE groups/*/members/*" -> admin(u, p[1]).members.removeAll { it.uid == p[3] }
            "PATCH groups/*/members/*" -> {
                val g = admin(u, p[1])
                val m = g.members.find { it.uid == p[3] } ?: throw Fail(404, "not-found")
                if (g.admin == m.uid && b.optBoolean("kid")) throw Fail(400, "admin-cannot-be-kid")
                m.kid = b.optBoolean("kid")
            }
            "POST groups/*/invites" -> {
                val g = group(u, p[1])
                val code = (1..6).map { Fmt.CODE_ALPHABET.random() }.joinToString("")
                invites[code] = Invite(g.id, u.id, b.optString("role") == "kid", b.optBoolean("kidSeesMe", true), now() + 3 * 86_400_000L)
                return ok.put("code", code).put("url", "https://invite.app.example/j/$code").put("expiresAt", invites[code]!!.expiresAt)
            }
            "POST invites/*/join" -> {
                val inv = invite(p[1])
                val g = groups[inv.gid] ?: throw Fail(404, "bad-code")
                if (g.members.none { it.uid == u.id }) {
                    g.members.add(Member(u.id, inv.kid, now(), inv.from))
                    if (inv.kid && !inv.kidSeesMe) users[inv.from]?.noShare?.put(u.id, now())
                }
                return ok.put("groupId", g.id)
            }
            "PUT share/*" -> if (b.optBoolean("on")) u.noShare.remove(p[1]) else u.noShare[p[1]] = now()
            "PUT share" -> {
                if (b.has("stopAll")) u.stopAll = b.getBoolean("stopAll")
                if (b.has("pauseUntil")) u.pauseUntil = if (b.isNull("pauseUntil")) null else b.getLong("pauseUntil")
            }
            "PUT ring-allow/*" -> {
                val max = b.optInt("max", 0)
                if (max !in 1..4) throw Fail(400, "bad-request")
                u.allow[p[1]] = max
            }
            "POST loc" -> loc(u, b)
            else -> throw Fail(404, "not-found")
        }
        return ok
    }

    private fun now() = System.currentTimeMillis()

    private fun name(b: JSONObject) = b.optString("name").trim().also { if (it.isEmpty() || it.length > 30) throw Fail(400, "bad-name") }

    private fun register(b: JSONObject): JSONObject {
        val colors = listOf("#E76F51", "#2A9D8F", "#E9C46A", "#6A4C93", "#1982C4", "#8AC926")
        val u = User("u${++next}", name(b), UUID.randomUUID().toString(), colors[users.size % colors.size])
        users[u.id] = u
        return JSONObject().put("userId", u.id).put("token", u.token).put("color", u.color)
    }

    private fun group(u: User, gid: String): Group {
        val g = groups[gid] ?: throw Fail(404, "not-found")
        if (g.members.none { it.uid == u.id }) throw Fail(403, "forbidden")
        return g
    }

    private fun admin(u: User, gid: String) = group(u, gid).also { if (it.admin != u.id) throw Fail(403, "forbidden") }

    private fun invite(raw: String): Invite {
        val inv = invites[Fmt.normalizeCode(raw)] ?: throw Fail(404, "bad-code")
        if (inv.expiresAt <= now()) throw Fail(410, "expired")
        return inv
    }

    private fun inviteInfo(inv: Invite): JSONObject {
        val g = groups[inv.gid] ?: throw Fail(404, "bad-code")
        val ms = JSONArray()
        g.members.forEach { m -> users[m.uid]?.let { ms.put(JSONObject().put("name", it.name).put("color", it.color)) } }
        return JSONObject().put("groupName", g.name).put("inviterName", users[inv.from]?.name ?: "")
            .put("role", if (inv.kid) "kid" else "adult").put("members", ms)
    }

    private fun mates(u: User): List<User> =
        groups.values.filter { g -> g.members.any { it.uid == u.id } }.flatMap { g -> g.members.map { it.uid } }
            .distinct().filter { it != u.id }.mapNotNull { users[it] }

    // Up to which level other may ring u: what u chose, else urgent for whoever invited u, else regular.
    private fun allowed(u: User, other: User): Int = u.allow[other.id]
        ?: if (groups.values.any { g -> g.members.any { it.uid == u.id && it.invitedBy == other.id } }) 4 else 2

    // p as viewer v sees them.
    private fun person(p: User, v: User): JSONObject {
        val sharing = p.shares(now()) && v.id !in p.noShare
        val o = JSONObject().put("userId", p.id).put("name", p.name).put("color", p.color).put("sharing", sharing)
            .put("iShare", p.id !in v.noShare).put("iShareSince", v.noShare[p.id] ?: JSONObject.NULL)
            .put("ringMaxToThem", allowed(p, v)).put("ringMaxFromThem", allowed(v, p))
        val l = p.loc
        if (sharing && l != null) {
            o.put("loc", JSONObject(l, arrayOf("lat", "lon", "acc", "speed", "bearing"))).put("at", l.opt("at"))
            if (l.has("batt")) o.put("batt", l.getInt("batt")).put("charging", l.optBoolean("charging"))
        }
        return o
    }

    private fun state(u: User): JSONObject {
        val gs = JSONArray()
        for (g in groups.values) if (g.members.any { it.uid == u.id }) {
            val ms = JSONArray()
            g.members.forEach { m ->
                val mu = users[m.uid] ?: return@forEach
                ms.put(JSONObject().put("userId", m.uid).put("name", mu.name).put("color", mu.color).put("admin", g.admin == m.uid)
                    .put("kid", m.kid).put("joinedAt", m.joinedAt).put("invitedBy", m.invitedBy ?: JSONObject.NULL))
            }
            gs.put(JSONObject().put("groupId", g.id).put("name", g.name).put("admin", g.admin == u.id).put("members", ms))
        }
        val people = JSONObject()
        mates(u).forEach { people.put(it.id, person(it, u)) }
        val me = JSONObject().put("userId", u.id).put("name", u.name).put("color", u.color).put("kidDefaultSeesMe", u.kidDefaultSeesMe)
            .put("stopAll", u.stopAll).put("pauseUntil", u.pauseUntil ?: JSONObject.NULL)
            .put("email", u.email ?: JSONObject.NULL).put("emailVerified", false)
        return JSONObject().put("me", me).put("groups", gs).put("people", people).put("version", "stub")
    }

    private fun push(u: User, o: JSONObject) = u.sockets.forEach { it.send(o.toString()) }

    private fun pushStates() = users.values.forEach { u -> if (u.sockets.isNotEmpty()) push(u, state(u).put("t", "state")) }

    private fun loc(u: User, b: JSONObject) {
        u.loc = b
        mates(u).forEach { push(it, JSONObject().put("t", "person").put("person", person(u, it))) }
    }

    private fun socket(u: User) = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(this@StubServer) {
            u.sockets.add(webSocket)
            push(u, state(u).put("t", "state"))
            // Rings sent while this user was away reach them if they come back within 2 minutes.
            rings.values.filter { it.to == u.id && now() - it.at < 120_000 }.forEach { webSocket.send(it.msg.toString()) }
        }

        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(this@StubServer) {
            val o = JSONObject(text)
            val id = o.optString("id")
            when (o.optString("t")) {
                "loc" -> loc(u, o)
                "ring" -> ring(u, webSocket, o)
                "ringAck" -> rings[id]?.let { r -> users[r.from]?.let { push(it, JSONObject().put("t", "ringSent").put("id", id).put("delivered", true)) } }
                "ringOk", "ringMute" -> rings.remove(id)?.let { r ->
                    users[r.from]?.let { push(it, JSONObject().put("t", if (o.optString("t") == "ringOk") "ringOk" else "ringMuted").put("id", id)) }
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); gone(webSocket) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)
        private fun gone(ws: WebSocket) = synchronized(this@StubServer) { u.sockets.remove(ws); Unit }
    }

    private fun ring(u: User, ws: WebSocket, o: JSONObject) {
        val id = o.optString("id")
        val to = mates(u).find { it.id == o.optString("to") }
        val level = o.optInt("level")
        val reply = JSONObject().put("id", id)
        when {
            to == null -> ws.send(reply.put("t", "ringErr").put("error", "not-found").toString())
            level !in 1..allowed(to, u) -> ws.send(reply.put("t", "ringErr").put("error", "not-allowed").put("max", allowed(to, u)).toString())
            else -> {
                val msg = JSONObject().put("t", "ring").put("id", id).put("from", u.id).put("fromName", u.name).put("level", level)
                rings[id] = Ring(id, u.id, to.id, msg, now())
                push(to, msg)
                ws.send(reply.put("t", "ringSent").put("delivered", false).put("online", to.sockets.isNotEmpty()).toString())
            }
        }
    }
}

fun main(args: Array<String>) {
    println(StubServer().start(args.firstOrNull()?.toInt() ?: 8080))
}
