/*
 * Wraps captured onboarding state, navigation and a completion callback in a no-argument function
 * object; calling it forwards every captured value to registerAction.
 */
package app.welvevel.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class RegisterAction(
  private val scope: CoroutineScope,
  private val busy: MutableState<Boolean>,
  private val error: MutableState<String?>,
  private val name: MutableState<String?>,
  private val nav: Nav,
  private val onDone: () -> Unit,
  private val email: MutableState<String?>,
) : () -> Unit {
  override fun invoke() = registerAction(scope, busy, error, name, nav, onDone, email)
}
