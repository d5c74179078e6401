package xdl.eval

import xdl.schema.ast.Predicate

/** `type aliasName = base where predicate`; the predicate is kept as written. */
data class ResolvedRefinement(
    val aliasName: QName,
    val base: ResolvedType,
    val predicate: Predicate,
) : ResolvedType {
    override fun toString(): String = aliasName.last
}
