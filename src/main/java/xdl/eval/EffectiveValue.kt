package xdl.eval

/** A value after evaluation, with the type it has: under a union, the branch it took. */
sealed interface EffectiveValue : EffectiveNode {
    val type: ResolvedType
}

/** A list value, written or composed: its [values] and where each came from. */
sealed interface EffectiveSequence : EffectiveValue {
    val values: List<EffectiveValue>
    val origins: List<CompositionOrigin>
}
