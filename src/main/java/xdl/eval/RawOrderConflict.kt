package xdl.eval

/**
 * A cycle on the typed `before`/`after` graph, given as its edges in [cycle].
 */
internal class RawOrderConflict(
    val cycle: List<RawCycleEdge>,
)
