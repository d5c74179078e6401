package xdl.eval

/**
 * One edge `before → after` of a [MapOrderConflict] cycle, with the [origin] it came from.
 */
data class MapOrderCycleEdge(
    val origin: Int,
    val before: EffectiveValue,
    val after: EffectiveValue
)
