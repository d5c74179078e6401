package xdl.eval

/** A property with its value and where the value came from; [loc]..[endLoc] span its name. */
data class EffectiveProperty(
    val name: String,
    val type: ResolvedType,
    val value: EffectiveValue,
    val provenance: Provenance,
    override val loc: Int,
    override val endLoc: Int,
) : EffectiveNode
