package xdl.eval

/** One element as the composition (defaults) algebra sees it: folded value + provenance. */
public data class CompositionElement(
    val value: EffectiveValue,
    val provenance: ElementProvenance,
)
