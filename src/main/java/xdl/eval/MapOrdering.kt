package xdl.eval

/**
 * A map's resolved key order, internal to the map fold.
 *
 * [order] is the keys in resolved order; [conflict] is the raw order conflict, or null when the order is consistent.
 */
internal class MapOrdering(
    val order: List<Any>,
    val conflict: RawOrderConflict?
)
