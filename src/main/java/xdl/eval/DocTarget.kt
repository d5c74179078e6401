package xdl.eval

/**
 * The declaration element a doc reference names — the answer to "what does this reference
 * point at?".
 */
sealed interface DocTarget {
    /** A top-level declaration; [kind] tells which kind of declaration it is. */
    data class Decl(val qname: QName, val kind: DocDeclKind) : DocTarget

    /**
     * A property of an entity / trait. The declaring trait is named ONLY when the property
     * comes from one — null for an own property.
     */
    data class Property(
        val ownerQName: QName,
        val ownerKind: DocDeclKind,
        val name: String,
        val declaringTrait: QName?,
        val type: ResolvedType,
    ) : DocTarget

    /** A union branch / record branch, identified by its position [index] in the union. */
    data class Branch(val unionQName: QName, val index: Int, val branchType: ResolvedType) :
        DocTarget
}
