/*
 * Sends the trimmed name to the server, and only if that succeeds stores it in Repo, reloads, and
 * reports back through nav.say.
 */
package app.welvevel.ui

import androidx.compose.runtime.MutableState
import app.welvevel.Repo
import app.welvevel.net.Api

// Saves the new profile name when the user taps save on the profile screen.
suspend fun saveProfileName(
    nav: Nav,
    name: MutableState<String>,
    busyName: MutableState<Boolean>
) {
    try {
        Api.patchMe(name.value.trim())
        Repo.myName = name.value.trim()
        Repo.refresh()
        nav.say("השם נשמר")
    } catch (e: Exception) {
        nav.say(Api.errorText(e))
    }
    // Reached after success and after any caught Exception, so the busy flag clears either way.
    busyName.value = false
}
