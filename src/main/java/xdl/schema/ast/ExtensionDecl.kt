package xdl.schema.ast

/** `[closed] extension Name [with T] for A & B { block { … } }`; [root] is the body block. */
data class ExtensionDecl(
    override val docs: List<DocComment>,
    override val name: Identifier,
    val traits: List<TypeRef>,
    val targetTraits: List<TypeRef>,
    val root: BodyBlock,
    override val loc: Int,
    override val endLoc: Int,
    val closed: Boolean,
) : TopLevelDecl
