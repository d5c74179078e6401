package xdl.data.ast

/** A string literal, unescaped. */
data class StringValue(val value: String, override val loc: Int, override val endLoc: Int) : Value
