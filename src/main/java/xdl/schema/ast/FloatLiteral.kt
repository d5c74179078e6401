package xdl.schema.ast

/** Float literal. */
data class FloatLiteral(
    val value: Double,
    override val loc: Int,
    override val endLoc: Int,
) : LiteralValue
