package xdl.eval

/**
 * A record, root or extension body: its properties and active extensions. [ruleIndex] and
 * [ruleEntryIndex] are -1 unless the record is read out of a defaults rule.
 */
data class EffectiveRecord(
    val properties: List<EffectiveProperty>,
    val activeExtensions: List<EffectiveExtension>,
    override val type: ResolvedType,
    val ruleIndex: Int,
    val ruleEntryIndex: Int,
    override val loc: Int,
    override val endLoc: Int,
) : EffectiveValue
