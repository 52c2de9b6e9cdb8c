/*
 * File-private step record; only hint is optional, and it defaults to null.
 */
package app.welvevel.ui

private data class Step(val key: String, val icon: Int, val title: String, val why: String, val hint: String? = null)
