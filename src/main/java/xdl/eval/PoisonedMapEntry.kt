package xdl.eval

/** A map entry whose value is poisoned. */
data class PoisonedMapEntry(
    override val key: EffectiveValue,
    val contributors: List<PoisonContributor>,
    val detail: String,
    val kind: PoisonKind = PoisonKind.Conflict,
    val escapes: List<String> = emptyList(),
) : MapCompositionEntry
