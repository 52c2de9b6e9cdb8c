/*
 * Bundles an invite code, its link and its unix-ms expiry time.
 */
package app.welvevel.logic

data class InviteCode(val code: String, val url: String, val expiresAt: Long)
