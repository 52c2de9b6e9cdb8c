/*
 * Toggles pausing through Api.pauseUntil, passing null or an epoch-millisecond deadline.
 */
package app.welvevel.ui

import app.welvevel.net.Api

internal suspend fun pauseUntilAction(paused: Boolean) {
    // Resume when paused, otherwise pause for one hour from now
    val until = if (paused) null else System.currentTimeMillis() + 3_600_000L
    Api.pauseUntil(until)
}
