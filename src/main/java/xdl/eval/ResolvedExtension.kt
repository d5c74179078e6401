package xdl.eval

/**
 * An extension: the block [blockName], activated inside the scopes it applies to, which are those
 * holding every trait of [targetTraits] and, when [targetScopes] is not empty, listed there.
 */
class ResolvedExtension(
    override val qname: QName,
    val blockName: String,
    override val closed: Boolean,
    val declaredIn: String,
    val declaredAt: Int,
) : ResolvedType, ExtensibleScope {
    override var traits: Set<ResolvedTrait> = emptySet()
        internal set
    var rootProperties: List<ResolvedProperty> = emptyList()
        internal set
    var targetTraits: Set<ResolvedTrait> = emptySet()
        internal set
    var targetScopes: List<ExtensibleScope> = emptyList()
        internal set

    override fun toString(): String = qname.toString()
}
