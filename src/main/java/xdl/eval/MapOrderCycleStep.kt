package xdl.eval

/**
 * One step of a causal cycle through a map's order: the [contributor] and its edge `before → after`.
 */
data class MapOrderCycleStep(
    val contributor: PoisonContributor,
    val before: EffectiveValue,
    val after: EffectiveValue
)
