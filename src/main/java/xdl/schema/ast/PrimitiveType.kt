package xdl.schema.ast

/** A primitive type keyword. */
data class PrimitiveType(
    val kind: PrimitiveKind,
    override val loc: Int,
    override val endLoc: Int,
) : TypeExpr
