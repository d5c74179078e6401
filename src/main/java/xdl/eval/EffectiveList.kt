/*
 * Evaluated list node that exposes its elements as the sequence's values.
 */
package xdl.eval

data class EffectiveList(
    val elements: List<EffectiveValue>,
    override val type: ResolvedType,
    override val loc: Int,
    override val endLoc: Int
) : EffectiveSequence {
    override val values: List<EffectiveValue> get() = elements
    /**
     * Each element reports the Config origin, one origin per element.
     */
    override val origins: List<CompositionOrigin> get() = ConstantValueView(elements.size, CompositionOrigin.Config)
}
