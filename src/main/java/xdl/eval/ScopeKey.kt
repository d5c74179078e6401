/*
 * Keys a scope by root or extension block name, record name, or a set of traits.
 */
package xdl.eval

sealed interface ScopeKey {
    data class Root(val blockName: String) : ScopeKey

    data class Extension(val blockName: String) : ScopeKey

    data class Record(val qname: QName) : ScopeKey

    class Trait(val members: TraitMembers) : ScopeKey {

        /**
         * Trait keys compare as sets: same count and every name present in the other.
         */
        override fun equals(other: Any?): Boolean =
            this === other || (other is Trait && members.namesSameTraitsAs(other.members))

        // Order-independent, so keys naming the same traits in any order hash alike.
        override fun hashCode(): Int =
            members.qnames.sumOf { it.hashCode() }

        override fun toString(): String = "Trait(members=${members.qnames})"
    }
}
