/*
 * Holds one incoming ring; at defaults to the creation time in epoch milliseconds.
 */
package app.welvevel

data class IncomingRing(
    val id: String,
    val from: String,
    val fromName: String,
    val level: Int,
    val at: Long = System.currentTimeMillis()
)
