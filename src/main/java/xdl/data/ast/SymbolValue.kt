package xdl.data.ast

/** A symbol `:name`; [value] is the name without the colon. */
data class SymbolValue(val value: String, override val loc: Int, override val endLoc: Int) : Value
