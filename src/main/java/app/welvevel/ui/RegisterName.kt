/*
 * Registers the user under the trimmed name, stores the returned id, token and color plus that
 * name in Repo, then optionally submits an email.
 */
package app.welvevel.ui

import androidx.compose.runtime.MutableState
import app.welvevel.Repo
import app.welvevel.net.Api

internal suspend fun registerName(
  nav: Nav,
  onDone: () -> Unit,
  name: MutableState<String?>,
  email: MutableState<String?>,
  err: MutableState<String?>,
  busy: MutableState<Boolean>,
) {
  try {
    val (userId, token, color) = Api.register(readName(name).trim())
    Repo.token = token
    Repo.userId = userId
    Repo.myName = readName(name).trim()
    Repo.myColor = color
    val em = readEmail(email)
    if (em.isNotBlank()) {
      // Caught separately, so an email failure only shows a message and never blocks onDone or
      // undoes the stored registration.
      try {
        Api.setEmail(em)
        nav.say("שלחנו מייל להפעלת המשתמש")
      } catch (e: Exception) {
        nav.say(Api.errorText(e))
      }
    }
    onDone()
  } catch (e: Exception) {
    setNameError(err, Api.errorText(e))
  }
  // Clears busy whether registration succeeded or failed.
  setNameBusy(busy, false)
}
