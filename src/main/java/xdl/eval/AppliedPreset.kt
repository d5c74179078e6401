package xdl.eval

/**
 * Per-leaf preset provenance.
 *
 * - [by] — the preset that authored this leaf's value. Null means explicit.
 * - [depth] — the composite-nesting distance from the top site. 0 means the preset fired
 *   directly at the top site.
 * - [via] — the immediate host preset on the provenance chain, or null.
 */
public data class AppliedPreset(
    val by: String?,
    val depth: Int = 0,
    val via: String? = null,
) {
    /**
     * Precedence between two candidates: shallower depth wins; at equal depth a
     * preset-authored leaf (non-null [by]) wins over an explicit one.
     */
    public fun preferredOver(other: AppliedPreset): Boolean =
        depth < other.depth ||
            (depth == other.depth && by != null && other.by == null)
}
