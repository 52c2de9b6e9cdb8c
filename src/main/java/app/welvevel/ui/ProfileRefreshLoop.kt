/*
 * Calls Repo.refresh forever, waiting five seconds before the first call and after each one.
 */
package app.welvevel.ui

import app.welvevel.Repo
import kotlinx.coroutines.delay

// Background refresh on the profile screen, every five seconds until the coroutine is cancelled.
suspend fun runProfileRefresh() {
    delay(5_000)
    while (true) {
        Repo.refresh()
        delay(5_000)
    }
}
