package xdl.eval

/** A primitive value of type [type]. */
data class EffectivePrimitive(
    val value: PrimitiveValue,
    override val type: ResolvedType,
    override val loc: Int,
    override val endLoc: Int,
) : EffectiveValue
