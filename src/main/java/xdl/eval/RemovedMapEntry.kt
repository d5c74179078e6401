package xdl.eval

/** A map key a later level removed, by fold level. */
data class RemovedMapEntry(val key: EffectiveValue, val addedByIndex: Int, val removedByIndex: Int)
