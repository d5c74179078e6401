package xdl.eval

/** A defaults cell holding one value, authored at [source] in [documentName] in [layer]. */
data class ResolvedDefault(
    val value: EffectiveValue,
    val source: ScopeKey,
    val documentName: String,
    val loc: Int,
    val endLoc: Int,
    val layer: String,
    val preset: String? = null,
) : DefaultsCell
