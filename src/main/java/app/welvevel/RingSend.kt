package app.welvevel

import app.welvevel.logic.Ring

/**
 * One outgoing ring: who it went to, at which [level], its send [state] and when it was sent.
 */
data class RingSend(
  val id: String, val to: String, val level: Int, val state: Ring.SendState,
  val max: Int? = null, val at: Long = System.currentTimeMillis(), val answered: Boolean = false,
)
