package xdl.schema.ast

/** `[closed] record Name [with T & U] { properties }`. */
data class RecordDecl(
    override val docs: List<DocComment>,
    override val name: Identifier,
    val traits: List<TypeRef>,
    val properties: List<PropertyDecl>,
    override val loc: Int,
    override val endLoc: Int,
    val closed: Boolean,
) : TopLevelDecl
