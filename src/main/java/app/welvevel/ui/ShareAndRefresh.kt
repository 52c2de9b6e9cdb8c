/*
 * Suspend callback that sends a person's share setting, then refreshes the repository, and on
 * failure rolls back the toggle and posts an error message.
 */
package app.welvevel.ui

import androidx.compose.runtime.MutableState
import app.welvevel.Repo
import app.welvevel.logic.Person
import app.welvevel.net.Api

internal class ShareAndRefresh(
    private val p: Person,
    private val v: Boolean,
    private val nav: Nav,
    private val on: MutableState<Boolean>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        try {
            Api.share(p.userId, v)
            // This refresh is skipped when the share call throws.
            Repo.refresh()
        } catch (e: Exception) {
            // Revert the toggle when sharing fails.
            on.value = !v
            nav.say(Api.errorText(e))
        }
    }
}
