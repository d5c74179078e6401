/*
 * Bundles a fold clip, verdict, conflict bounds and an optional per-index exclusion mask.
 */
package xdl.eval

class SealWindow(
    private val excluded: BooleanArray?,
    val clip: FoldWindow,
    val verdict: SealVerdict,
    val conflictLower: Int,
    val conflictUpper: Int,
) {

    /**
     * With no mask, every index is included.
     */
    fun includes(i: Int): Boolean = excluded == null || !excluded[i]

    companion object {
        val OPEN = SealWindow(null, FoldWindow.OPEN, SealVerdict.CLEAN, -1, -1)
    }
}
