package xdl.schema.ast

/** Integer literal. */
data class IntLiteral(
    val value: Long,
    override val loc: Int,
    override val endLoc: Int,
) : LiteralValue
