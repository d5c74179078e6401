package xdl.eval

/**
 * A removed value that matched nothing; [removedBy] is the composition
 * origin of the removal.
 */
data class UnmatchedRemove(
    val value: EffectiveValue,
    val removedBy: CompositionOrigin,
)
