package xdl.eval

/**
 * The fold of a run of positional-list contributions: surviving
 * elements, declared removals and fold-recorded no-op removals, plus
 * the poison and restrict-collision flags and the fold's window.
 */
data class ListFoldResult(
    val poisoned: Boolean,
    val elements: List<ListElement>,
    val removed: List<RemovedListElement>,
    val noopRemoves: List<NoopRemove>,
    val restrictCollision: Boolean = false,
    val window: FoldWindow = FoldWindow.OPEN,
) {
    companion object {
        /**
         * Keeps the default OPEN window and no restrict collision; RESTRICT_COLLISION is built
         * from it.
         */
        val POISONED = ListFoldResult(true, emptyList(), emptyList(), emptyList())

        /** A poisoned result that also flags a restrict collision. */
        val RESTRICT_COLLISION = POISONED.copy(restrictCollision = true)

        /**
         * Differs from POISONED only in the poisoned flag, so a clean fold with nothing in it
         * stays distinct from a failed one.
         */
        val EMPTY = ListFoldResult(false, emptyList(), emptyList(), emptyList())
    }
}
