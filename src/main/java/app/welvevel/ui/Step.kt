/*
 * Step record of the permissions screen; only hint is optional, and it defaults to null.
 */
package app.welvevel.ui

internal data class Step(val key: String, val icon: Int, val title: String, val why: String, val hint: String? = null)
