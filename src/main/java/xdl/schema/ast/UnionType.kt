package xdl.schema.ast

/** `A | B | …`, only on the right of a type alias. */
data class UnionType(
    val branches: List<UnionBranch>,
    override val loc: Int,
    override val endLoc: Int,
) : TypeExpr
