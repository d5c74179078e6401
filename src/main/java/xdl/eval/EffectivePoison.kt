package xdl.eval

/** A value that contributors disagree on; reading it fails until the conflict is resolved. */
data class EffectivePoison(
    val contributors: List<PoisonContributor>,
    val detail: String,
    override val type: ResolvedType,
    override val loc: Int,
    override val endLoc: Int,
    val kind: PoisonKind = PoisonKind.Conflict,
    val escapes: List<String> = emptyList(),
) : EffectiveValue
