package xdl.eval

/**
 * Node of the evaluated document tree, carrying its source span [loc] / [endLoc].
 */
sealed interface EffectiveNode {
    val loc: Int
    val endLoc: Int
}
