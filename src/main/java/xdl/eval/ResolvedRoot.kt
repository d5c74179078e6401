package xdl.eval

/**
 * A root: the top-level block [blockName] of a config. Compared by identity; its traits and
 * properties are filled in after every declaration exists, since types may refer to each other.
 */
class ResolvedRoot(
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

    override fun toString(): String = qname.toString()
}
