package xdl.schema.ast

/** A whole `.xdls` file: optional package, imports and declarations; it spans the whole source. */
data class SchemaFile(
    val pkg: PackageDecl?,
    val imports: List<ImportDecl>,
    val decls: List<TopLevelDecl>,
    override val loc: Int,
    override val endLoc: Int,
) : SchemaNode
