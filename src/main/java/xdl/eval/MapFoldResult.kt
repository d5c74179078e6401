package xdl.eval

/**
 * What [foldMap] derives from a run of map descriptors: the resolved [entries], the [removed] entries, the no-op REMOVE
 * diagnostics, and the poison / restricted-collision flags.
 *
 * [poisoned] is false only on a clean fold.
 * [restrictCollision] marks a fold poisoned by a restricted-position collision.
 */
data class MapFoldResult(
    val poisoned: Boolean,
    val entries: List<MapFoldEntry>,
    val removed: List<RemovedMapEntry>,
    val noopRemoves: List<NoopRemove>,
    val restrictCollision: Boolean = false,
    /** The environment window this fold's map descriptor sat in. */
    val window: FoldWindow = FoldWindow.OPEN,
    /** The order conflict found for the map's declared order, else null. */
    val orderConflict: MapOrderConflict? = null,
    /** The no-op sort witnesses recorded for this fold. */
    val noopSorts: List<NoopSort> = emptyList()
) {
    /**
     * These shared results keep every defaulted field, so window stays OPEN, orderConflict null
     * and noopSorts empty. RESTRICT_COLLISION is copied from POISONED, so it stays poisoned with
     * no map data. EMPTY differs from POISONED only in being unpoisoned.
     */
    companion object {
        /** A poisoned fold carrying no map data. */
        val POISONED = MapFoldResult(
            poisoned = true,
            entries = emptyList(),
            removed = emptyList(),
            noopRemoves = emptyList()
        )

        /** A poisoned fold marked as a restricted-position collision. */
        val RESTRICT_COLLISION = POISONED.copy(restrictCollision = true)

        /** A clean fold of no entries. */
        val EMPTY = MapFoldResult(
            poisoned = false,
            entries = emptyList(),
            removed = emptyList(),
            noopRemoves = emptyList()
        )
    }
}
