/*
 * Wraps the server's JSON-over-HTTP endpoints as suspend functions. Each one builds a request
 * body, sends it through one shared private helper and reads the fields it needs from the reply.
 * The helper runs on the IO dispatcher and attaches the bearer token from shared mutable state. It
 * turns network failures and non-success statuses into ApiError and treats an empty or unparseable
 * body as an empty object. register returns a token but does not store it, so callers must set
 * token before authenticated calls.
 */
package app.welvevel.net

import app.welvevel.logic.AppState
import app.welvevel.logic.InviteCode
import app.welvevel.logic.InviteInfo
import app.welvevel.logic.Proto
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** REST layer. All calls return parsed JSON or throw
 *  ApiError(code). Auth: Bearer <token> header. */
object Api {
  /**
   * Volatile so a value written on one thread is seen by requests running on IO threads. The
   * system property welvevel.server points it, and Socket's URL with it, at another server.
   */
  @Volatile var baseUrl: String = System.getProperty("welvevel.server", "https://api.example")
  @Volatile var token: String? = null

  /**
   * One shared client, so every call reuses its connection pool and timeouts.
   */
  val http = OkHttpClient.Builder()
    .connectTimeout(15, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS)
    .pingInterval(25, TimeUnit.SECONDS)
    .build()
  private val JSON = "application/json; charset=utf-8".toMediaType()

  private suspend fun call(
    method: String, path: String,
    body: JSONObject? = null, auth: Boolean = true,
  ): JSONObject = withContext(Dispatchers.IO) {
    val req = Request.Builder().url(baseUrl + path)
    // If token is still null, the request goes out without an Authorization header even when auth
    // is true.
    if (auth) token?.let { req.header("Authorization", "Bearer $it") }
    // OkHttp needs a body for POST, PUT and PATCH, so a missing body is sent as an empty JSON
    // object; GET and DELETE ignore it.
    val rb = (body ?: JSONObject()).toString().toRequestBody(JSON)
    when (method) {
      "GET"    -> req.get()
      "DELETE" -> req.delete()
      else     -> req.method(method, rb)
    }
    // Only IOException, such as a timeout or no connection, becomes code 0 with "offline"; other
    // exceptions propagate unchanged.
    val resp = try { http.newCall(req.build()).execute() }
               catch (e: IOException) { throw ApiError(0, "offline") }
    // use closes the response on every path, including the throw for a failed status.
    resp.use {
      val txt = it.body?.string().orEmpty()
      // An HTML error page or any non-object body parses to an empty object, so a 502 reply yields
      // the code "http-502".
      val json = try { if (txt.isBlank()) JSONObject() else JSONObject(txt) }
                 catch (e: Exception) { JSONObject() }
      if (!it.isSuccessful) throw ApiError(it.code, json.optString("error", "http-${it.code}"))
      json
    }
  }

  // ── Account ──
  /** Returns Triple(userId, token, color). */
  suspend fun register(name: String): Triple<String, String, String> {
    val r = call("POST", "/api/register", JSONObject().put("name", name), auth = false)
    // The colour falls back to a fixed default when the server omits it.
    return Triple(r.getString("userId"), r.getString("token"), r.optString("color", "#a78bfa"))
  }
  /**
   * Null arguments are left out so only supplied fields are sent; with both null the body is an
   * empty object.
   */
  suspend fun patchMe(name: String? = null, kidDefaultSeesMe: Boolean? = null) {
    val b = JSONObject()
    name?.let { b.put("name", it) }
    kidDefaultSeesMe?.let { b.put("kidDefaultSeesMe", it) }
    call("PATCH", "/api/me", b)
  }

  // ── Bootstrap ──
  suspend fun state(): AppState = Proto.parseState(call("GET", "/api/state"))

  // ── Optional recovery email ──
  /** Set/replace the recovery email. Returns whether a mail was sent. */
  suspend fun setEmail(email: String): Boolean =
    call("PUT", "/api/me/email", JSONObject().put("email", email.trim())).optBoolean("sent", false)
  suspend fun removeEmail() { call("DELETE", "/api/me/email") }

  // ── Groups ──
  suspend fun createGroup(name: String): String =
    call("POST", "/api/groups", JSONObject().put("name", name)).getString("groupId")
  suspend fun renameGroup(gid: String, name: String) {
    call("PATCH", "/api/groups/$gid", JSONObject().put("name", name))
  }
  suspend fun leaveGroup(gid: String) { call("POST", "/api/groups/$gid/leave") }
  suspend fun removeMember(gid: String, uid: String) { call("DELETE", "/api/groups/$gid/members/$uid") }
  suspend fun setKid(gid: String, uid: String, kid: Boolean) {
    call("PATCH", "/api/groups/$gid/members/$uid", JSONObject().put("kid", kid))
  }

  // ── Invites ──
  suspend fun invite(gid: String, kid: Boolean, kidSeesMe: Boolean): InviteCode {
    val r = call("POST", "/api/groups/$gid/invites", JSONObject()
      .put("role", if (kid) "kid" else "adult").put("kidSeesMe", kidSeesMe))
    // When the reply lacks url, a join link is built from the code; a missing expiresAt becomes 0.
    return InviteCode(r.getString("code"), r.optString("url", "https://join.example/j/${r.getString("code")}"),
      r.optLong("expiresAt"))
  }
  /**
   * Sent without auth, so an invite can be previewed before a token exists.
   */
  suspend fun inviteInfo(code: String): InviteInfo =
    Proto.parseInvite(call("GET", "/api/invites/$code", auth = false))
  suspend fun join(code: String): String =
    call("POST", "/api/invites/$code/join").getString("groupId")

  // ── Privacy ──
  suspend fun share(uid: String, on: Boolean) { call("PUT", "/api/share/$uid", JSONObject().put("on", on)) }
  /**
   * Shares its endpoint with pauseUntil; each sends only its own key.
   */
  suspend fun stopAll(on: Boolean) { call("PUT", "/api/share", JSONObject().put("stopAll", on)) }
  suspend fun pauseUntil(ms: Long?) {
    // A null ms becomes JSON null so the key is still sent, because org.json's put with a plain
    // null removes the key instead.
    call("PUT", "/api/share", JSONObject().put("pauseUntil", ms ?: JSONObject.NULL))
  }
  suspend fun ringAllow(uid: String, max: Int) { call("PUT", "/api/ring-allow/$uid", JSONObject().put("max", max)) }

  // ── Location upload ──
  suspend fun postLoc(body: JSONObject) { call("POST", "/api/loc", body) }

  /** Map server error codes to Hebrew UI text. */
  fun errorText(e: Throwable): String {
    // Any throwable other than ApiError gets a generic message, and unmatched codes are shown in
    // parentheses.
    if (e !is ApiError) return "משהו השתבש"
    return when (e.code) {
      "rate-limited"      -> "יותר מדי ניסיונות. אפשר לנסות שוב מאוחר יותר"
      "bad-code"          -> "הקוד לא נמצא. כדאי לבדוק אותו שוב"
      "expired"           -> "תוקף ההזמנה פג. צריך לבקש הזמנה חדשה"
      "group-full"        -> "הקבוצה מלאה"
      "too-many-groups"   -> "הגעת למספר הקבוצות המרבי"
      "bad-name"          -> "השם לא תקין"
      "bad-email"         -> "זאת לא נראית כתובת מייל. כדאי לבדוק אותה שוב"
      "mail-failed",
      "mail-off",
      "mail-busy"         -> "המייל לא נשלח כרגע. אפשר לנסות שוב מאוחר יותר"
      "too-soon"          -> "מייל נשלח לפני פחות מדקה. אפשר לנסות שוב בעוד רגע"
      "admin-cannot-be-kid" -> "מנהלי הקבוצה לא יכולים להיות מסומנים כילדים"
      "removed"           -> "המייל הוסר ביניתיים"
      "too-fast"          -> "רגע, נסו שוב בעוד כמה שניות"
      "bad-request"       -> "הבקשה לא תקינה"
      "busy"              -> "השרת עמוס כרגע, נסו שוב עוד מעט"
      "offline"           -> "אין חיבור לשרת. לנסות שוב"
      else                -> "משהו השתבש (${e.code})"
    }
  }
}
