package xdl.eval

/** A sort key at level [sorterIndex] that names no entry. */
data class NoopSort(val sorterIndex: Int, val key: EffectiveValue)
