/*
 * A floating-point literal, held as a Double, with its source range.
 */
package xdl.data.ast

data class FloatValue(val value: Double, override val loc: Int, override val endLoc: Int) : Value
