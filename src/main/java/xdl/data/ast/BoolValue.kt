/*
 * A true or false literal with its source range.
 */
package xdl.data.ast

data class BoolValue(val value: Boolean, override val loc: Int, override val endLoc: Int) : Value
