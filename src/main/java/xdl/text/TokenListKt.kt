@file:JvmName("TokenListKt")

package xdl.text

/**
 * Floor for builder capacity: zero or negative requests still allocate usable arrays.
 */
internal const val MIN_CAPACITY = 16
