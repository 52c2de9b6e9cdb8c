/*
 * Joins a group by invite code, hands the join result to onDone, announces the group name, and
 * turns any exception into error text.
 */
package app.welvevel.ui

import androidx.compose.runtime.MutableState
import app.welvevel.logic.Heb
import app.welvevel.logic.InviteInfo
import app.welvevel.net.Api

internal suspend fun joinWithCode(
  onDone: (String) -> Unit,
  code: String,
  nav: Nav,
  inf: InviteInfo,
  err: MutableState<String?>,
  busy: MutableState<Boolean>,
) {
  try {
    onDone(Api.join(code))
    nav.say("הצטרפת ${Heb.pre("ל", inf.groupName)}")
  } catch (e: Exception) {
    setJoinError(err, Api.errorText(e))
  }
  // Sits outside the try, so busy clears on success and failure alike.
  setJoinBusy(busy, false)
}
