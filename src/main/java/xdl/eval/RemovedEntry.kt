package xdl.eval

/** A removed map entry with the origins that added and removed it. */
data class RemovedEntry(val key: EffectiveValue, val removedBy: CompositionOrigin, val addedBy: CompositionOrigin)
