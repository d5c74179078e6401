package xdl.schema.ast

/** A dotted name, `a.b.C`. */
data class QualifiedName(
    val parts: List<Identifier>,
    override val loc: Int,
    override val endLoc: Int,
) : SchemaNode
