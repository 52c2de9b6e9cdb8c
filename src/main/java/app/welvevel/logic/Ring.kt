/*
 * Defines ring levels 1 to 4 with their timing and volume settings and Hebrew texts, and checks
 * which level a sender may use against a recipient's maximum. Most lookups clamp their number into
 * 1..4 first, so bad input falls to the nearest level instead of throwing. Sent rings carry a
 * SendState; canMove checks each status change and sendText gives the line shown for it.
 */
package app.welvevel.logic

/**
 * The four ring levels and the texts shown for them and for sent rings.
 */
object Ring {
    data class Level(
        val n: Int,
        val title: String,
        val desc: String,
        val seconds: Int,
        val fullVolume: Boolean,
        val untilOk: Boolean,
    )

    /**
     * level(n) reads this list at index n minus one, so entries must stay in order with n matching
     * position plus one.
     */
    val LEVELS = listOf(
        Level(1, "ОбОЊОЎОЪ", "ОдОюОЎОю ОДОдОе ОЋОЕОДОў", 0, false, false),
        Level(2, "ОеОњОЎОю", "ОъОдОюОдОю 15 ОЕОаОЎОЋОф", 15, false, false),
        Level(3, "ОЌОќОД", "ОъОдОюОдОю 30 ОЕОаОЎОЋОф ОЉОбОЋОдОъОћ ОъОюОљОћ", 30, true, false),
        Level(4, "ОЊОЌОЋОБ", "ОњОЮ ОЉ\"ОаОљ ОюОљ ОюОћОцОеОЎОб\", ОЌОЋОќОе ОбОЊ \"ОљОаОЎ ОЉОАОЊОе\"", 0, true, true),
    )

    const val LOCKED_NOTE = "ОюОљ ОљОЋОЕОе ОюОџ"

    /**
     * Out-of-range input snaps to an end: 0 or -3 give 1, and 9 gives 4.
     */
    fun clamp(n: Int): Int = n.coerceIn(1, 4)

    fun level(n: Int): Level = LEVELS[clamp(n) - 1]

    /**
     * Only max is clamped here: level 5 with max 9 is refused, while level 3 with max 9 passes
     * since max becomes 4.
     */
    fun allowed(level: Int, max: Int): Boolean = level in 1..4 && level <= clamp(max)

    /** Default to the recipient's ceiling, never above regular. */
    fun defaultLevel(max: Int): Int = minOf(2, clamp(max))

    /**
     * The else branch also covers a max of 0 or below, since clamp turns it into 1.
     */
    fun allowText(max: Int): String = when (clamp(max)) {
        4 -> "ОбОЊ ОЊОЌОЋОБ"
        3 -> "ОбОЊ ОЌОќОД"
        2 -> "ОеОД ОбОЊОЎОЪ ОЋОеОњОЎОю"
        else -> "ОеОД ОбОЊОЎОЪ"
    }

    fun allowNote(name: String, max: Int): String {
        val to = Heb.pre("Ою", name)
        return when (clamp(max)) {
            4 -> "ОъОЋОфОе ОюОџ ОюОдОюОдОю $to ОЉОЏОю ОћОеОъОЋОф, ОњОЮ ОЉОЕОДОў"
            3 -> "ОъОЋОфОе ОюОџ ОюОдОюОдОю $to ОбОЊ ОЌОќОД"
            2 -> "ОъОЋОфОе ОюОџ ОюОдОюОдОю $to ОЉОбОЊОЎОЪ ОЋОЉОеОњОЎОю"
            else -> "ОъОЋОфОе ОюОџ ОюОдОюОдОю $to ОеОД ОЉОбОЊОЎОЪ"
        }
    }

    fun incomingPill(level: Int): String = when (clamp(level)) {
        4 -> "ОЊОЌОЋОБ ┬и ОбОЋОДОБ ОљОф \"ОаОљ ОюОљ ОюОћОцОеОЎОб\""
        3 -> "ОЌОќОД ┬и ОЉОбОЋОдОъОћ ОъОюОљОћ"
        2 -> "ОеОњОЎОю ┬и 15 ОЕОаОЎОЋОф"
        else -> "ОбОЊОЎОЪ"
    }

    /** Delivery states shown on a sent ring. */
    enum class SendState { SENDING, DELIVERED, QUEUED, OK, MUTED,
        NOT_ALLOWED, OFFLINE, TOO_MANY, FAILED }

    /** Ok is final, muted may only become ok, and delivered never goes
     *  back to sending or queued. Any other move is allowed. */
    fun canMove(from: SendState, to: SendState): Boolean = when (from) {
        SendState.OK -> false
        SendState.MUTED -> to == SendState.OK
        SendState.DELIVERED -> to != SendState.SENDING && to != SendState.QUEUED
        else -> true
    }

    /**
     * max is read only for NOT_ALLOWED, where the title of the clamped level is appended; other
     * states ignore it.
     */
    fun sendText(state: SendState, name: String, max: Int? = null): String = when (state) {
        SendState.SENDING -> "ОћОдОюОдОЋОю ОЉОЊОеОџ..."
        SendState.DELIVERED -> "ОћОдОюОдОЋОю ОћОњОЎОб ОюОўОюОцОЋОЪ ОЕОю $name"
        SendState.QUEUED -> "ОбОЋОЊ ОюОљ ОћОњОЎОб: ОћОўОюОцОЋОЪ ОЕОю $name ОюОљ ОъОЌОЋОЉОе ОЏОеОњОб. ОћОдОюОдОЋОю ОЎОњОЎОб ОљОЮ ОЎОфОЌОЉОе ОЉОфОЋОџ 2 ОЊОДОЋОф"
        SendState.OK -> "ОћОфОДОЉОю ОљОЎОЕОЋОе ${Heb.pre("Оъ", name)}: ОљОаОЎ ОЉОАОЊОе"
        SendState.MUTED -> "ОћОдОюОдОЋОю ОћОЋОЕОфОД ОљОдОю $name"
        SendState.NOT_ALLOWED -> "ОћОеОъОћ ОћОќОљОф ОюОљ ОъОљОЋОЕОеОф ОюОџ ОљОдОю $name" +
            if (max != null) " (ОбОЊ ${level(max).title})" else ""
        SendState.OFFLINE -> "ОљОЎОЪ ОЌОЎОЉОЋОе ОюОЕОеОф, ОћОдОюОдОЋОю ОюОљ ОаОЕОюОЌ"
        SendState.TOO_MANY -> "ОЎОЋОфОе ОъОЊОЎ ОдОюОдОЋОюОЎОЮ ОЉОЊОДОћ ОћОљОЌОеОЋОаОћ. ОљОцОЕОе ОюОаОАОЋОф ОЕОЋОЉ ОбОЋОЊ ОъОбОў"
        SendState.FAILED -> "ОћОдОюОдОЋОю ОюОљ ОаОЕОюОЌ"
    }
}
