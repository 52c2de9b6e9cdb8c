/*
 * Derives the email channel state and the verify-reminder decision, both only from a Me that may
 * be null.
 */
package app.welvevel.logic

// State math for the email channel: three states, derivable from
// me.email + me.emailVerified, and one gate for the reminder after "later".

fun emailState(me: Me?): EmailState = when {
    me?.email == null -> EmailState.NONE
    // Here me is known to be non-null, because a null me already made the first branch's test
    // true.
    me.emailVerified -> EmailState.ACTIVE
    else -> EmailState.WAITING
}

/**
 * Whether to show a verify reminder: never when verified, and, once
 * "later" was tapped, only when unverified AND an address exists.
 */
fun emailReminder(me: Me?, later: Boolean): Boolean =
    me != null && !me.emailVerified && (!later || me.email != null)
