package xdl.schema.ast

/** Symbol literal `:name`; [value] is the name without the colon. */
data class SymbolLiteral(
    val value: String,
    override val loc: Int,
    override val endLoc: Int,
) : LiteralValue
