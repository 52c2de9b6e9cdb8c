/*
 * Holds one process-wide flag, volatile so writes are visible across threads.
 */
package app.welvevel.ui

object Preview {
  @Volatile
  var on = false
}
