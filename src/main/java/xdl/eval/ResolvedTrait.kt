package xdl.eval

/** A trait: properties that roots, records and extensions take with `with`. Compared by identity. */
class ResolvedTrait(val qname: QName, val closed: Boolean) {
    var properties: List<ResolvedProperty> = emptyList()
        internal set

    override fun toString(): String = qname.toString()
}
