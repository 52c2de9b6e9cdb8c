/*
 * Suspend callback that runs a repository refresh and records in the given state whether that
 * refresh returned null.
 */
package app.welvevel.ui

import androidx.compose.runtime.MutableState
import app.welvevel.Repo

internal class LoadingRefresh(
    private val failed: MutableState<Boolean>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // A null result from the refresh marks the load as failed.
        failed.value = Repo.refresh() == null
    }
}
