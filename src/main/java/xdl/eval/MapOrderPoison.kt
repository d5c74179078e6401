package xdl.eval

/**
 * A map-order poison: the [cycle] through the map's order, anchored at a site by [anchorDocumentName] and the
 * [anchorLoc]..[anchorEndLoc] span.
 */
data class MapOrderPoison(
    val cycle: List<MapOrderCycleStep>,
    val anchorDocumentName: String,
    val anchorLoc: Int,
    val anchorEndLoc: Int,
    /** The path steps of [cycle]; empty by default. */
    val path: List<PoisonPathStep> = emptyList()
)
