package xdl.schema.ast

/** `[element]`. */
data class ListType(
    val element: TypeExpr,
    override val loc: Int,
    override val endLoc: Int,
) : TypeExpr
