/*
 * The map type from key to value, rendered as `[key: value]`.
 */
package xdl.eval

data class ResolvedMap(val key: ResolvedType, val value: ResolvedType) : ResolvedType {
    override fun toString(): String = "[$key: $value]"
}
