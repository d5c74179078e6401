package xdl.schema.ast

/** `name: type [?] [= literal]` with its doc comments. */
data class PropertyDecl(
    val docs: List<DocComment>,
    val name: Identifier,
    val type: TypeExpr,
    val optional: Boolean,
    val defaultValue: LiteralValue?,
    override val loc: Int,
    override val endLoc: Int,
) : SchemaNode
