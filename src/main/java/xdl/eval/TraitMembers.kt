/*
 * Wraps a repeat-free list of trait names as an intersection key; only of builds one, refusing
 * repeated names.
 */
package xdl.eval

@JvmInline
value class TraitMembers private constructor(val qnames: List<QName>) : Iterable<QName> {
    override fun iterator(): Iterator<QName> = qnames.iterator()

    val size: Int
        get() = qnames.size

    operator fun get(index: Int): QName =
        qnames[index]

    /**
     * Order-insensitive; relies on no duplicates, since equal size plus containment then means the
     * same set.
     */
    fun namesSameTraitsAs(other: TraitMembers): Boolean =
        qnames.size == other.size && qnames.all { it in other.qnames }

    companion object {

        fun of(qnames: List<QName>): TraitMembers {
            for (i in qnames.indices) {
                for (j in 0 until i) {
                    // Each name is checked against all earlier ones; [A, B, A] fails at i=2, j=0.
                    require(qnames[i] != qnames[j]) {
                        "internal error: trait '${qnames[i]}' is repeated in an intersection key; " +
                            "a repeated component is refused before a key is built"
                    }
                }
            }
            return TraitMembers(qnames.toList())
        }

        fun of(vararg qnames: QName): TraitMembers =
            of(qnames.asList())
    }
}
