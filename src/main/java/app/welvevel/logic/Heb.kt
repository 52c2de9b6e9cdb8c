/*
 * Decides joining by the first character's code point only. An empty name still takes the hyphen,
 * yielding the letter followed by "-".
 */
package app.welvevel.logic

/** Hebrew prefix letter joined to a name: directly before a Hebrew letter, with a hyphen otherwise.
 *  `Heb.pre("ל","שירה")` → "לשירה", `Heb.pre("ל","5")` → "ל-5". */
object Heb {
    fun pre(letter: String, name: String): String {
        val first = name.firstOrNull() ?: return "$letter-$name"
        val isHebrewLetter = first.code in 0x05D0..0x05EA // א..ת — numbers/Latin keep the hyphen
        return if (isHebrewLetter) "$letter$name" else "$letter-$name"
    }
}
