package xdl.gradleplugin.internal

/**
 * One payload in a nested-field render, alongside whether it was obscured.
 */
class ValuePayload<out T>(val payload: T, val obscured: Boolean)
