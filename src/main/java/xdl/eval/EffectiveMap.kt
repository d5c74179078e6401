/*
 * Evaluated map node that presents its entries as separate key and value lists.
 */
package xdl.eval

data class EffectiveMap(
    val entries: List<EffectiveMapEntry>,
    override val type: ResolvedType,
    override val loc: Int,
    override val endLoc: Int
) : EffectiveAssociation {
    override val keys: List<EffectiveValue> get() = MappedValueView(entries) { it.key }
    override val values: List<EffectiveValue> get() = MappedValueView(entries) { it.value }
    /**
     * One Config origin per entry, so origins match keys and values by index.
     */
    override val origins: List<CompositionOrigin> get() = ConstantValueView(entries.size, CompositionOrigin.Config)
}
