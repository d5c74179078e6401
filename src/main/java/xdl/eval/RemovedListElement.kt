package xdl.eval

/** A list element a later level removed, by fold level. */
data class RemovedListElement(val value: EffectiveValue, val addedByIndex: Int, val removedByIndex: Int)
