package xdl.eval

import xdl.schema.ast.DocComment

/**
 * A declared property. Trait properties are shared as the same instances by every scope that
 * takes the trait, so identity tells where a property comes from. [declaredAt] is the offset of
 * the name in [declaredIn].
 */
class ResolvedProperty(
    val name: String,
    val type: ResolvedType,
    val optional: Boolean,
    val default: ResolvedLiteral?,
    val docs: List<DocComment>,
    val declaredIn: String,
    val declaredAt: Int,
) {
    override fun toString(): String = "$name: $type"
}
