package xdl.eval

/**
 * The effective form of a map composition: its entries, the entries it removed, and
 * any `remove` the config wrote that matched nothing.
 */
public data class EffectiveComposedMap(
    val entries: List<MapCompositionEntry>,
    val removed: List<RemovedEntry>,
    override val type: ResolvedType,
    override val loc: Int,
    override val endLoc: Int,
    override val windowClip: WindowClip? = null,
    /** Provenance of the source that sealed this composition, if any. */
    val sealedBy: CompositionOrigin? = null,
    /** Whether the config wrote `remove` on this composition. */
    override val configWroteRemove: Boolean = false,
    override val configRemoveLoc: Int = -1,
    override val configRemoveEndLoc: Int = -1,
    val unmatchedRemoves: List<UnmatchedRemove> = emptyList(),
) : EffectiveComposition, EffectiveAssociation {

    /**
     * Recomputed on every read. Keys, values and origins each map the same entries list, so index
     * i in all three refers to the same entry. Values and origins hold null for entries that are
     * not CleanMapEntry.
     */
    override val keys: List<EffectiveValue> get() = MappedValueView(entries) { it.key }

    /** Each entry's value; null for an entry that isn't a [CleanMapEntry]. */
    override val values: List<EffectiveValue>
        get() = MappedValueView(entries) { (it as? CleanMapEntry)?.value }

    /** Per entry, the origin of its provenance; null where there is none. */
    override val origins: List<CompositionOrigin>
        get() = MappedValueView(entries) { (it as? CleanMapEntry)?.provenance?.origin }
}
