/*
 * Converts incoming JSON objects into the app's model types and builds the outgoing JSON messages.
 * Parsing is layered: parseState delegates to parseMe, parseGroup and parsePerson, parseGroup
 * calls parseMember for each member, and parsePerson uses parseLoc. Missing arrays or objects are
 * replaced with empty ones, so a partial payload still yields a model. Each message builder tags
 * its output with a "t" type field.
 */
package app.welvevel.logic

import org.json.JSONArray
import org.json.JSONObject

/** Maps the app's JSON wire format to model objects and builds outgoing messages. */
object Proto {

    /**
     * Returns null for an absent or JSON-null key, so callers can apply their own default with ?:
     * instead of receiving optString's fallback.
     */
    private fun JSONObject.optStr(k: String): String? =
        if (has(k) && !isNull(k)) optString(k) else null

    private fun JSONObject.optLongOrNull(k: String): Long? =
        if (has(k) && !isNull(k)) optLong(k) else null

    private fun JSONObject.optIntOrNull(k: String): Int? =
        if (has(k) && !isNull(k)) optInt(k) else null

    /**
     * Absent, null or non-numeric values become 0.0, so a Loc never holds NaN; for example "acc":
     * "x" gives 0.0.
     */
    private fun JSONObject.optD(k: String): Double =
        if (has(k) && !isNull(k)) optDouble(k).let { if (it.isNaN()) 0.0 else it } else 0.0

    fun parseLoc(o: JSONObject?): Loc? {
        if (o == null) return null
        // Both lat and lon must be present and non-null. Missing acc, speed or bearing only
        // default to 0.0.
        if (!o.has("lat") || !o.has("lon") || o.isNull("lat") || o.isNull("lon")) return null
        return Loc(o.optD("lat"), o.optD("lon"), o.optD("acc"), o.optD("speed"), o.optD("bearing"))
    }

    /**
     * A missing color falls back to a fixed hex default, and kidDefaultSeesMe defaults to true. A
     * blank email is stored as null.
     */
    fun parseMe(o: JSONObject): Me = Me(
        userId = o.optString("userId"),
        name = o.optString("name"),
        color = o.optStr("color") ?: "#a78bfa",
        kidDefaultSeesMe = o.optBoolean("kidDefaultSeesMe", true),
        stopAll = o.optBoolean("stopAll", false),
        pauseUntil = o.optLongOrNull("pauseUntil"),
        email = o.optStr("email")?.takeIf { it.isNotBlank() },
        emailVerified = o.optBoolean("emailVerified", false),
    )

    fun parseMember(o: JSONObject): Member = Member(
        userId = o.optString("userId"),
        name = o.optString("name"),
        color = o.optStr("color") ?: "#9aa1a8",
        admin = o.optBoolean("admin", false),
        kid = o.optBoolean("kid", false),
        joinedAt = o.optLong("joinedAt", 0L),
        invitedBy = o.optStr("invitedBy"),
    )

    fun parseGroup(o: JSONObject): Group {
        // A missing members array gives an empty member list rather than an error.
        val ms = o.optJSONArray("members") ?: JSONArray()
        return Group(
            groupId = o.optString("groupId"),
            name = o.optString("name"),
            admin = o.optBoolean("admin", false),
            members = (0 until ms.length()).map { parseMember(ms.getJSONObject(it)) },
        )
    }

    /**
     * uidFallback supplies the user id only when the object has none; parseState passes the
     * person's key in the people object. The ring limits default to 2 before Ring.clamp is
     * applied.
     */
    fun parsePerson(o: JSONObject, uidFallback: String = ""): Person {
        val sharing = o.optBoolean("sharing", false)
        return Person(
            userId = o.optStr("userId") ?: uidFallback,
            name = o.optString("name"),
            color = o.optStr("color") ?: "#9aa1a8",
            sharing = sharing,
            since = o.optLongOrNull("since"),
            // Location and battery are only read while the person is sharing.
            loc = if (sharing) parseLoc(o.optJSONObject("loc")) else null,
            batt = if (sharing) o.optIntOrNull("batt") else null,
            charging = sharing && o.optBoolean("charging", false),
            at = if (sharing) o.optLongOrNull("at") else null,
            iShare = o.optBoolean("iShare", true),
            iShareSince = o.optLongOrNull("iShareSince"),
            ringMaxToThem = Ring.clamp(o.optInt("ringMaxToThem", 2)),
            ringMaxFromThem = Ring.clamp(o.optInt("ringMaxFromThem", 2)),
        )
    }

    fun parseState(o: JSONObject): AppState {
        val gs = o.optJSONArray("groups") ?: JSONArray()
        val ppl = o.optJSONObject("people") ?: JSONObject()
        // LinkedHashMap keeps people in the order keys() returns them. Each entry is stored under
        // its JSON key, even if the object carries a different userId.
        val map = LinkedHashMap<String, Person>()
        val keys = ppl.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            // getJSONObject throws if any entry under people is not an object, so one malformed
            // entry fails the whole state parse.
            val p = ppl.getJSONObject(k)
            map[k] = parsePerson(p, k)
        }
        return AppState(
            me = parseMe(o.optJSONObject("me") ?: JSONObject()),
            groups = (0 until gs.length()).map { parseGroup(gs.getJSONObject(it)) },
            people = map,
            version = o.optString("version", ""),
        )
    }

    fun parseInvite(o: JSONObject): InviteInfo {
        val ms = o.optJSONArray("members") ?: JSONArray()
        return InviteInfo(
            groupName = o.optString("groupName"),
            inviterName = o.optString("inviterName"),
            role = o.optString("role", "adult"),
            members = (0 until ms.length()).map {
                // Each invite member becomes a name-to-color pair, with the same default color
                // used for members.
                val m = ms.getJSONObject(it)
                m.optString("name") to (m.optStr("color") ?: "#9aa1a8")
            },
        )
    }

    fun locMessage(loc: Loc, batt: Int?, charging: Boolean, at: Long): JSONObject =
        JSONObject().put("t", "loc").put("lat", loc.lat).put("lon", loc.lon)
            .put("acc", loc.acc).put("speed", loc.speed).put("bearing", loc.bearing)
            .put("at", at)
            .apply {
                // Battery and charging are added together, and only when batt is within 0..100.
                // For example, batt = -1 or null omits both fields.
                if (batt != null && batt in 0..100) put("batt", batt).put("charging", charging)
            }

    fun ringMessage(id: String, to: String, level: Int): JSONObject =
        JSONObject().put("t", "ring").put("id", id).put("to", to).put("level", level)

    fun ringAck(id: String): JSONObject = JSONObject().put("t", "ringAck").put("id", id)

    /**
     * The ring id is answered with type "ringOk" when ok is true, and with "ringMute" otherwise.
     */
    fun ringAnswer(id: String, ok: Boolean): JSONObject =
        JSONObject().put("t", if (ok) "ringOk" else "ringMute").put("id", id)
}
