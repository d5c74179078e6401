package xdl.eval

/**
 * The floor/lock windows of an override winner or lock publisher.
 * [floorIndex] is the value's origin index into the floored window (else -1);
 * [flooredCount] is that window's total width. [lockIndex] is the publisher's
 * origin index into the locked window (else -1); [clippedCount] is that
 * window's total width. All default to the open case.
 */
data class FoldWindow(
    val floorIndex: Int = -1,
    val flooredCount: Int = 0,
    val lockIndex: Int = -1,
    val clippedCount: Int = 0,
) {
    /**
     * Indices -1 and widths 0; data-class equality makes any default-built window equal OPEN.
     */
    companion object { val OPEN = FoldWindow() }
}
