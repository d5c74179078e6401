package xdl.eval

/**
 * A COMPOSED LIST value — a sequence assembled across layers. It carries per-cell [elements]
 * provenance and the record-of-removes [removed]/[sealedBy], and as an [EffectiveSequence]
 * exposes the elements' [values] and [origins] as live views over [elements].
 */
data class EffectiveComposedList(
    val elements: List<CompositionElement>,
    val removed: List<RemovedElement>,
    override val type: ResolvedType,
    override val loc: Int,
    override val endLoc: Int,
    override val windowClip: WindowClip? = null,
    val sealedBy: CompositionOrigin? = null,
    override val configWroteRemove: Boolean = false,
    override val configRemoveLoc: Int = -1,
    override val configRemoveEndLoc: Int = -1,
    val unmatchedRemoves: List<UnmatchedRemove> = emptyList(),
) : EffectiveComposition, EffectiveSequence {
    /**
     * Each read builds a new view object, so two reads are never the same reference; compare
     * contents rather than identity.
     */
    override val values: List<EffectiveValue>
        get() = MappedValueView(elements) { it.value }
    /**
     * Also rebuilt on every read, taking each origin from its element's provenance rather than
     * from a separately stored list.
     */
    override val origins: List<CompositionOrigin>
        get() = MappedValueView(elements) { it.provenance.origin }
}
