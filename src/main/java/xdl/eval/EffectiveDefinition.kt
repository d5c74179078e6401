package xdl.eval

/**
 * A definition: its block name, the resolved root and the effective record.
 */
public data class EffectiveDefinition(
    val blockName: String,
    val root: ResolvedRoot,
    val record: EffectiveRecord,
)
