/*
 * Describes one group member with role flags, a join time that defaults to 0 and an optional
 * inviter.
 */
package app.welvevel.logic

data class Member(
    val userId: String,
    val name: String,
    val color: String,
    val admin: Boolean,
    val kid: Boolean,
    val joinedAt: Long = 0,
    val invitedBy: String? = null,
)
