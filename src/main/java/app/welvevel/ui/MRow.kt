/*
 * Immutable row value; as a data class, two rows are equal only when every field matches.
 */
package app.welvevel.ui

import app.welvevel.logic.Loc
import app.welvevel.logic.Person

data class MRow(
    val uid: String, val name: String, val color: String,
    val me: Boolean, val sharing: Boolean,
    val since: Long?, val loc: Loc?, val at: Long?, val batt: Int?, val charging: Boolean,
    val person: Person?, val kid: Boolean
)
