/*
 * An integer literal, held as a Long, with its source range.
 */
package xdl.data.ast

data class IntValue(val value: Long, override val loc: Int, override val endLoc: Int) : Value
