package xdl.schema.ast

/** `import a.b`: the declarations of package `a.b` are visible by their simple names. */
data class ImportDecl(
    val name: QualifiedName,
    override val loc: Int,
    override val endLoc: Int,
) : SchemaNode
