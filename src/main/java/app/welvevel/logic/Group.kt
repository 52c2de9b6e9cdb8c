package app.welvevel.logic

/** A group and its members; [admin] is the admin flag. */
data class Group(
    val groupId: String,
    val name: String,
    val admin: Boolean,
    val members: List<Member>,
)
