package xdl.eval

/**
 * One origin's offer for a map cell: an optional seed with its entries, the entries it puts,
 * the keys it removes and its sort keys.
 */
data class MapDescriptor(
    val seed: SeedOp? = null,
    val seedEntries: List<Pair<EffectiveValue, MapValueContribution>> = emptyList(),
    val put: List<Pair<EffectiveValue, MapValueContribution>> = emptyList(),
    val removeKeys: List<EffectiveValue> = emptyList(),
    val sortKeys: List<EffectiveValue> = emptyList(),
    val isConfigDescriptor: Boolean = false,
)
