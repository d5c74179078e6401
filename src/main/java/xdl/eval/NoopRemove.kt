package xdl.eval

/** A remove at level [removerIndex] that matched nothing it reaches. */
data class NoopRemove(val removerIndex: Int, val target: EffectiveValue)
