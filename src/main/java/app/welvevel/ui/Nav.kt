/*
 * Compose-observable navigation state, where screens go on and off a stack while the other fields
 * hold UI flags and a message for direct reads and writes.
 */
package app.welvevel.ui

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

class Nav {
    val stack = mutableStateListOf<Scr>()
    var tab by mutableIntStateOf(0)
    var tabsHidden by mutableStateOf(false)
    var toast by mutableStateOf<String?>(null)

    fun push(s: Scr) {
        stack.add(s)
    }

    fun pop() {
        // Popping an empty stack does nothing.
        if (stack.isNotEmpty()) stack.removeAt(stack.lastIndex)
    }

    fun say(t: String) {
        toast = t
    }
}
