package xdl.schema.ast

/** String literal, unescaped. */
data class StringLiteral(
    val value: String,
    override val loc: Int,
    override val endLoc: Int,
) : LiteralValue
