package xdl.eval

/**
 * A qualified name: parts joined with `.`, no escaping.
 * `QName(["Entity", "ProjectId"])` → `Entity.ProjectId`.
 */
data class QName(val parts: List<String>) {
    override fun toString() = parts.joinToString(".")
    /**
     * Throws when parts is empty.
     */
    val last: String get() = parts.last()

    // parts' hash run through the murmur3 32-bit finalizer
    private val hash: Int = run {
        var h = parts.hashCode()
        h = h xor (h ushr 16)
        h *= -2048144789
        h = h xor (h ushr 13)
        h *= -1028477387
        h xor (h ushr 16)
    }

    /**
     * Hash is cached at construction, so mutating parts afterwards breaks hashed lookups.
     */
    override fun hashCode() = hash
}
