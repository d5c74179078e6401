package xdl.defaults

/**
 * The precedence plane a contribution belongs to, ordered strongest-first.
 */
enum class Plane {
    /**
     * Declaration order is the strength order; reordering these changes what above reports.
     */
    Written, Referenced, Refined;

    /** True iff this plane ranks stronger than [other]. */
    fun above(other: Plane): Boolean = ordinal < other.ordinal

    /** True iff this plane is Written and [other] is any non-Written plane. */
    fun writtenAbove(other: Plane): Boolean = this == Written && other != Written
}
