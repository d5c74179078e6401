package xdl.schema.ast

/** `[key: value]`. */
data class MapType(
    val key: TypeExpr,
    val value: TypeExpr,
    override val loc: Int,
    override val endLoc: Int,
) : TypeExpr
