package xdl.schema.ast

/** A reference to a declared type by name. */
data class TypeRef(
    val name: QualifiedName,
    override val loc: Int,
    override val endLoc: Int,
) : TypeExpr
