package xdl.eval

/**
 * A mention of a map value contribution, with the index of its origin.
 */
data class ValueMention(
    val contribution: MapValueContribution,
    val originIndex: Int,
    /** Whether the mention comes from an inherited seed. */
    val fromSeed: Boolean,
)
