/*
 * Holds what is known about another person: their profile, whether they share, optional location
 * and battery readings, and separate sharing and ring limits for each direction.
 */
package app.welvevel.logic

data class Person(
    val userId: String,
    val name: String,
    val color: String,
    val sharing: Boolean,
    val since: Long? = null,
    val loc: Loc? = null,
    val batt: Int? = null,
    val charging: Boolean = false,
    val at: Long? = null,
    // directed pairs: what I send them / what they send me
    val iShare: Boolean = true,
    val iShareSince: Long? = null,
    val ringMaxToThem: Int = 2,
    val ringMaxFromThem: Int = 2,
)
