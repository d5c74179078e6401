package xdl.eval

/** Extension block with its effective record and activation origins. */
data class EffectiveExtension(
    val blockName: String,
    val record: EffectiveRecord,
    val nameLoc: Int,
    val nameEndLoc: Int,
    val activationOrigins: List<ActivationOrigin> = emptyList()
) : EffectiveNode {
    /**
     * The span runs from the block name to the end of its record.
     */
    override val loc: Int get() = nameLoc
    override val endLoc: Int get() = record.endLoc
}
