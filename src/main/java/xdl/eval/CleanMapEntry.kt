package xdl.eval

/**
 * A clean map entry: key + folded value + provenance.
 *
 * [overrides] and [agrees] are the cited origins that were suppressed or reinforced for this
 * key; both default to empty.
 */
public data class CleanMapEntry(
    override val key: EffectiveValue,
    val value: EffectiveValue,
    val provenance: ElementProvenance?,
    val overrides: List<CompositionOrigin> = emptyList(),
    val agrees: List<CompositionOrigin> = emptyList(),
) : MapCompositionEntry
