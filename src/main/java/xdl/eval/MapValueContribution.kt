/*
 * Describes what one fold level writes as a map entry's value: a whole scalar, a union branch
 * wrapping another contribution, a nested list or map descriptor, or a record's separate leaf
 * contributions. The wrapping cases report the source span of what they wrap.
 */
package xdl.eval

/** What one level contributes as a map entry's value. */
sealed interface MapValueContribution {
    val loc: Int
    val endLoc: Int

    data class Scalar(val value: EffectiveValue) : MapValueContribution {
        override val loc: Int get() = value.loc
        override val endLoc: Int get() = value.endLoc
    }

    /** A value of one [branch] of a union-typed map value. */
    data class UnionValue(val branch: ResolvedType, val inner: MapValueContribution) : MapValueContribution {
        override val loc: Int get() = inner.loc
        override val endLoc: Int get() = inner.endLoc
    }

    data class NestedList(val descriptor: ListDescriptor, override val loc: Int, override val endLoc: Int) : MapValueContribution

    data class NestedMap(val descriptor: MapDescriptor, override val loc: Int, override val endLoc: Int) : MapValueContribution

    data class NestedRecord(
        val type: ResolvedType,
        val leaves: List<RecordLeafContribution>,
        override val loc: Int,
        override val endLoc: Int,
    ) : MapValueContribution
}
