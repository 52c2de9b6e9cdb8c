/*
 * Captures what joining by invite code needs (scope, busy and error state, code, invite details,
 * navigation, callback) and forwards it to joinAction when invoked.
 */
package app.welvevel.ui

import androidx.compose.runtime.MutableState
import app.welvevel.logic.InviteInfo
import kotlinx.coroutines.CoroutineScope

class JoinAction(
  private val scope: CoroutineScope,
  private val busy: MutableState<Boolean>,
  private val error: MutableState<String?>,
  private val onDone: (String) -> Unit,
  private val code: String,
  private val nav: Nav,
  private val info: InviteInfo,
) : () -> Unit {
  override fun invoke() = joinAction(scope, busy, error, onDone, code, nav, info)
}
