package xdl.eval

/**
 * Positional-list descriptor carried with a contributor: its seed and
 * the elements it seeds, prepends, appends and removes.
 */
data class ListDescriptor(
    /**
     * The contributor's seed. Null = no seed.
     */
    val seed: SeedOp? = null,
    /**
     * The ordered values the seed entry injects.
     */
    val seedElements: List<EffectiveValue> = emptyList(),
    val prepend: List<EffectiveValue> = emptyList(),
    val append: List<EffectiveValue> = emptyList(),
    val remove: List<EffectiveValue> = emptyList(),
    /**
     * True iff this is a configuration descriptor.
     */
    val isConfigDescriptor: Boolean = false,
)
