/*
 * Suspend callback that runs a repository refresh and discards its result.
 */
package app.welvevel.ui

import app.welvevel.Repo

internal class RootRefresh : suspend () -> Unit {
    override suspend fun invoke() {
        Repo.refresh()
    }
}
