package xdl.eval

/**
 * Evidence of a map's ordering contradiction: the edges of a cycle through its order, in cycle order.
 */
data class MapOrderConflict(
    val cycle: List<MapOrderCycleEdge>
)
