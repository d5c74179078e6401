package xdl.eval

/** A record type. Compared by identity, since a record may refer to itself. */
class ResolvedRecord(
    override val qname: QName,
    override val closed: Boolean,
    val declaredIn: String,
    val declaredAt: Int,
) : ResolvedType, ExtensibleScope {
    override var traits: Set<ResolvedTrait> = emptySet()
        internal set
    var properties: List<ResolvedProperty> = emptyList()
        internal set

    override fun toString(): String = qname.toString()
}
