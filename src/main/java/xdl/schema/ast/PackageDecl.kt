package xdl.schema.ast

/** `package a.b`. */
data class PackageDecl(
    val name: QualifiedName,
    override val loc: Int,
    override val endLoc: Int,
) : SchemaNode
