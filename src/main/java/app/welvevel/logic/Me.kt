/*
 * Holds a user's profile and privacy switches, and derives from them whether that user is hidden
 * at a given time.
 */
package app.welvevel.logic

/**
 * With pauseUntil 100, the user is hidden at now 99 but not at now 100.
 */
data class Me(
    val userId: String,
    val name: String,
    val color: String,
    val kidDefaultSeesMe: Boolean = true,
    // global stop: supersedes everything
    val stopAll: Boolean = false,
    val pauseUntil: Long? = null,
    val email: String? = null,
    val emailVerified: Boolean = false,
) {
    // stopAll wins; otherwise paused while pauseUntil is in the future
    fun hidden(now: Long): Boolean = stopAll || (pauseUntil != null && pauseUntil > now)
}
