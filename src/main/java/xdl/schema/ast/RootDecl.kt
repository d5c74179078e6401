package xdl.schema.ast

/** `[closed] root Name [with T & U] { block { … } }`; [root] is the body block. */
data class RootDecl(
    override val docs: List<DocComment>,
    override val name: Identifier,
    val traits: List<TypeRef>,
    val root: BodyBlock,
    override val loc: Int,
    override val endLoc: Int,
    val closed: Boolean,
) : TopLevelDecl
