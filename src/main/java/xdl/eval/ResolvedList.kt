/*
 * The list type of element type, rendered as `[element]`.
 */
package xdl.eval

data class ResolvedList(val element: ResolvedType) : ResolvedType {
    override fun toString(): String = "[$element]"
}
