/*
 * Identifies a step by name and scope.
 */
package xdl.eval

class Step(val name: String, val scope: ExtensibleScope) {
    private val hash: Int = name.hashCode() * 31 + scope.hashCode()
    /**
     * The cached hash is compared first, so differing hashes end the check early.
     */
    override fun equals(other: Any?): Boolean =
        this === other || (other is Step && other.hash == hash && other.name == name && other.scope == scope)

    override fun hashCode(): Int = hash

    override fun toString(): String = "$name:${scope.qname.last}"
}
