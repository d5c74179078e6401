/*
 * A primitive type, rendered by its kind's enum name.
 */
package xdl.eval

data class ResolvedPrimitive(val kind: PrimitiveKind) : ResolvedType {
    override fun toString(): String = kind.name
}
