package xdl.eval

/** A key written by one fold level, in its seed or its puts. */
internal data class Mention(
    val key: EffectiveValue,
    val contribution: MapValueContribution,
    val originIndex: Int,
    val fromSeed: Boolean,
)
