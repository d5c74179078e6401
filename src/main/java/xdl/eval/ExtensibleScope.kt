package xdl.eval

/**
 * The extensible-scope taxonomy: every scope that may be extended, with its
 * qualified name, its traits, and whether it is closed. Sealed, so a `when` over its
 * implementations can be exhaustive without an else branch.
 */
sealed interface ExtensibleScope {
    val qname: QName
    val traits: Set<ResolvedTrait>
    val closed: Boolean
}
