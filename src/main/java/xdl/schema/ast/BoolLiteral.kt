package xdl.schema.ast

/** Boolean literal: `true` | `false`. */
data class BoolLiteral(
    val value: Boolean,
    override val loc: Int,
    override val endLoc: Int,
) : LiteralValue
