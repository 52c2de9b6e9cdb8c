/*
 * Turns raw state values (speeds in m/s, battery levels, unix-ms timestamps, invite codes, hex
 * colors, name lists) into display strings and simple checks. Most functions are pure and stand
 * alone. status combines isMoving, kmh and age, and since reuses hhmm. The code helpers all go
 * through normalizeCode, so display, validation and link parsing share one canonical form.
 */
package app.welvevel.logic

import java.util.Calendar
import java.util.TimeZone
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * Formatting helpers. User-facing Hebrew copy lives here, in one place. Everything else (timezone,
 * code normalization, color parsing) is language-neutral.
 *
 * Timestamps (`Person.at`) are unix milliseconds ([System.currentTimeMillis]).
 */
object Fmt {

    /** Speeds at or below this (m/s) count as not moving. */
    const val MOVING_MPS: Double = 2.0

    /** Hebrew "km/h" unit label. */
    const val KMH = "קמ״ש"

    /** Meters/sec → whole km/h, rounded half up; NaN or negative → 0. */
    fun kmh(mps: Double): Int {
        // The guard comes first because roundToInt throws on NaN; e.g. 10.0 m/s gives 36.
        if (mps.isNaN() || mps < 0) return 0
        return (mps * 3.6).roundToInt()
    }

    /**
     * The test is strictly above MOVING_MPS, so exactly 2.0 m/s is still stationary, and a NaN
     * speed never counts as moving.
     */
    fun isMoving(loc: Loc?): Boolean = loc != null && loc.speed.let { !it.isNaN() && it > MOVING_MPS }

    /** Live-speed marker tag ("42 קמ״ש") while the sender is moving, else null. */
    fun speedTag(loc: Loc?): String? =
        if (loc != null && isMoving(loc)) "${kmh(loc.speed)} $KMH" else null

    /** True under the low-battery warning threshold (explicitly reported battery only). */
    fun isLowBattery(batt: Int?): Boolean = batt != null && batt in 0 until LOW_BATT

    /** "87%", clamped to 0..100; null → "". */
    fun battText(batt: Int?): String = if (batt == null) "" else "${batt.coerceIn(0, 100)}%"

    /** Age of [at] (unix ms) vs [now] — null/missing time returns "". */
    fun age(at: Long?, now: Long): String {
        if (at == null || at <= 0) return ""
        // Clamped at zero so a timestamp ahead of now reads as "now". For example, a 3,700,000 ms
        // gap gives s=3700, m=61 and h=1, which lands in the hours branch.
        val s = ((now - at) / 1000).coerceAtLeast(0)
        val m = s / 60
        val h = m / 60
        val d = h / 24
        return when {
            m < 1 -> "עכשיו"
            m < 60 -> "לפני $m ד׳"
            h < 24 -> "לפני $h ש׳"
            d == 1L -> "לפני יום"
            d == 2L -> "לפני יומיים"
            else -> "לפני $d ימים"
        }
    }

    /**
     * One person's current state: not sharing, no location yet, "בנסיעה · 42 קמ״ש" on the road,
     * else the update age; "" when the time is unknown.
     */
    fun status(p: Person, now: Long): String {
        val l = p.loc
        return when {
            // Sharing is checked before location, so someone who stopped sharing shows that even
            // when an old fix exists.
            !p.sharing -> "אין שיתוף איתך כרגע"
            l == null -> "עוד אין מיקום"
            isMoving(l) -> "בנסיעה · ${kmh(l.speed)} $KMH"
            else -> age(p.at, now).let { a -> when (a) { "" -> ""; "עכשיו" -> "עודכן עכשיו"; else -> "עודכן $a" } }
        }
    }

    /** "HH:MM" in [tz], 24-hour, zero-padded. */
    fun hhmm(ms: Long, tz: TimeZone = TimeZone.getDefault()): String {
        val c = Calendar.getInstance(tz)
        c.timeInMillis = ms
        return "%02d:%02d".format(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE))
    }

    /**
     * "From" label for a timestamp.
     * Same local day → "מאז HH:MM"; earlier day → "מאז D.M".
     * Missing [ms] → "".
     */
    fun since(ms: Long?, now: Long, tz: TimeZone = TimeZone.getDefault()): String {
        if (ms == null || ms <= 0) return ""
        val d = Calendar.getInstance(tz); d.timeInMillis = ms
        val n = Calendar.getInstance(tz); n.timeInMillis = now
        // Comparing year plus day-of-year in the same zone decides "same local day". Both
        // calendars must use tz, or midnight boundaries shift.
        val sameDay = d.get(Calendar.YEAR) == n.get(Calendar.YEAR) &&
            d.get(Calendar.DAY_OF_YEAR) == n.get(Calendar.DAY_OF_YEAR)
        if (sameDay) return "מאז ${hhmm(ms, tz)}"
        // Calendar months are zero-based, hence the +1, and no year is shown for older dates.
        return "מאז ${d.get(Calendar.DAY_OF_MONTH)}.${d.get(Calendar.MONTH) + 1}"
    }

    /** On-screen code "A7K M2Q" from a raw code ("a7kmQ2"), grouped 3-3; anything else returned normalized. */
    fun code(raw: String): String {
        val c = normalizeCode(raw)
        // Only the length is checked here, not the alphabet. "a7k-m2q" becomes "A7K M2Q", while a
        // 5-char input comes back ungrouped.
        return if (c.length == 6) "${c.substring(0, 3)} ${c.substring(3)}" else c
    }

    /** Canonical wire form: strip "-" / whitespace, UPPERCASE. */
    fun normalizeCode(raw: String): String =
        raw.filterNot { it == '-' || it.isWhitespace() }.uppercase()

    /** Invite code alphabet: 31 glyphs, no 0/O/1/I/L. */
    const val CODE_ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"

    /** True iff [raw] (tolerating "-"/spaces/case) is exactly 6 chars of [CODE_ALPHABET]. */
    fun isValidCode(raw: String): Boolean {
        val c = normalizeCode(raw)
        return c.length == 6 && c.all { it in CODE_ALPHABET }
    }

    /** Invite code from a typed code OR an invite link — normalized, or null if invalid. */
    fun inviteCodeFrom(text: String?): String? {
        val raw = text?.trim() ?: return null
        // find matches anywhere, so pasted text containing a link still works. The capture allows
        // one space after the third char, so a grouped "A7K M2Q" fits, and stops at the code's end.
        val m = Regex("""(?:welvevel://j/|https?://(?:www\.)?invite\.(?:app|web)\.example/j/)([A-Za-z0-9]{3} ?[A-Za-z0-9]{3})(?![A-Za-z0-9])""")
            .find(raw)
        // Without a link match, the whole trimmed text is treated as a typed code; either way
        // isValidCode decides.
        val token = m?.groupValues?.get(1) ?: raw
        return if (isValidCode(token)) normalizeCode(token) else null
    }

    /**
     * "בתוקף 3 ימים" — days rounded up after a 5-minute grace; "בתוקף יומיים" at 2; at 1 day the
     * remaining hours ("בתוקף עוד 5 שעות") or "בתוקף יום"; expired → "פג תוקף".
     */
    fun validFor(expiresAt: Long, now: Long): String {
        val ms = expiresAt - now
        if (ms <= 0) return "פג תוקף"
        // Five minutes are taken off before rounding up, and the floor of 1 ms keeps days at least
        // 1. For example, 48h 4m left becomes 47h 59m, so days=2.
        val days = ceil((ms - 5 * 60_000L).coerceAtLeast(1).toDouble() / 86_400_000).toInt()
        return when (days) {
            // Hours are rounded up from the full remaining time, so 24h 3m left gives days=1 but
            // h=25, which is shown as a whole day.
            1 -> "בתוקף ${ceil(ms / 3_600_000.0).toInt().let { h -> if (h < 24) "עוד $h שעות" else "יום" }}"
            2 -> "בתוקף יומיים"
            else -> "בתוקף $days ימים"
        }
    }

    /** Hebrew list join ("א, ב וג"). */
    fun names(list: List<String>): String = when (list.size) {
        0 -> ""
        1 -> list[0]
        else -> list.dropLast(1).joinToString(", ") + " ו" + list.last()
    }

    /** Avatar initial: first char (trimmed) or "?". */
    fun initial(name: String): String = name.trim().firstOrNull()?.toString() ?: "?"

    /** Light email-format guard. */
    fun looksLikeEmail(raw: String): Boolean =
        """^[^\s@]+@[^\s@.]+(\.[^\s@.]+)*\.[A-Za-z]{2,}$""".toRegex().matches(raw.trim())

    /** Battery percentage below which the battery counts as low. */
    const val LOW_BATT = 20

    /** Parse "#RRGGBB" into an ARGB Long; null or not 6 digits → grey (#9AA1A8). */
    fun color(hex: String?): Long {
        val c = (hex ?: "").trim()
        val rgb = c.removePrefix("#")
        // OR-ing in 0xFF000000 makes the color fully opaque; for example, "#1A2B3C" gives
        // 0xFF1A2B3C.
        return if (rgb.length == 6) (0xFF000000L or rgb.toLong(16)) else 0xFF9AA1A8L
    }
}
