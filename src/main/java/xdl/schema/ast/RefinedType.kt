package xdl.schema.ast

/** `base where …`: [loc] is the `where` token, [baseLoc] the start of the base type. */
data class RefinedType(
    val base: TypeExpr,
    val predicate: Predicate,
    override val loc: Int,
    val baseLoc: Int,
    override val endLoc: Int,
) : TypeExpr
