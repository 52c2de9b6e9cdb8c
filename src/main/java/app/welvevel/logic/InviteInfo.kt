/*
 * Invite preview: group name, inviter, role, and members as string pairs.
 */
package app.welvevel.logic

data class InviteInfo(
    val groupName: String,
    val inviterName: String,
    val role: String,
    val members: List<Pair<String, String>>,
)
