/*
 * Toggles stop-all by sending the API the inverse of the current stopAll flag.
 */
package app.welvevel.ui

import app.welvevel.logic.AppState
import app.welvevel.net.Api

internal suspend fun stopAllAction(state: AppState) {
    Api.stopAll(!state.me.stopAll)
}
