package xdl.schema.ast

/** One branch of a union with its doc comments. */
data class UnionBranch(
    val docs: List<DocComment>,
    val type: TypeExpr,
    override val loc: Int,
    override val endLoc: Int,
) : SchemaNode
