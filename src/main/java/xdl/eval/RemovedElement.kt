package xdl.eval

/** A removed list element with the origins that added and removed it. */
data class RemovedElement(val value: EffectiveValue, val removedBy: CompositionOrigin, val addedBy: CompositionOrigin)
