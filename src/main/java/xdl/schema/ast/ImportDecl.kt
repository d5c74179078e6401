package xdl.schema.ast

/** `import a.b.C`. */
data class ImportDecl(
    val name: QualifiedName,
    override val loc: Int,
    override val endLoc: Int,
) : SchemaNode
