package xdl.eval

/**
 * One contributed element surviving the fold.
 */
data class ListElement(
    val value: EffectiveValue,
    val originIndex: Int,
    val op: ListFoldOp,
)
