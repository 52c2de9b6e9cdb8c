/*
 * Closed set of screen destinations: group screens carry their gid, and the rest are singletons.
 */
package app.welvevel.ui

sealed interface Scr {
    data class Members(val gid: String) : Scr
    data class Invite(val gid: String) : Scr
    data object Profile : Scr
    data object Perms : Scr
    data object Privacy : Scr
    data object Sharing : Scr
}
