package xdl.schema.ast

/** `[closed] trait Name [{ properties }]`. */
data class TraitDecl(
    override val docs: List<DocComment>,
    override val name: Identifier,
    val properties: List<PropertyDecl>,
    override val loc: Int,
    override val endLoc: Int,
    val closed: Boolean,
) : TopLevelDecl
