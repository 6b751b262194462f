package ro.lorrevel.messenger.crypto.signal

/**
 * Visible only in this file. Plain Int addition wraps on overflow: Int.MAX_VALUE plus 1 gives
 * Int.MIN_VALUE.
 */
private infix fun Int.plus(other: Int): Int = this + other
