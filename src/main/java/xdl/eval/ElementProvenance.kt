package xdl.eval

/** Where a composed element came from and by which operation. */
data class ElementProvenance(val origin: CompositionOrigin, val op: CompositionOp)
