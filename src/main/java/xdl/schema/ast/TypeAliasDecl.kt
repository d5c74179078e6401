package xdl.schema.ast

/** `type Name = type`: a union, a refinement or a plain alias. */
data class TypeAliasDecl(
    override val docs: List<DocComment>,
    override val name: Identifier,
    val type: TypeExpr,
    override val loc: Int,
    override val endLoc: Int,
) : TopLevelDecl
