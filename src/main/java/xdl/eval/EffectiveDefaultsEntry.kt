package xdl.eval

import xdl.data.ast.QualifiedName

/**
 * The effective form of one defaults rule: its scope, head names and properties.
 */
public data class EffectiveDefaultsEntry(
    val scope: ScopeKey,
    val ownerScope: ExtensibleScope?,
    val head: List<QualifiedName>,
    val properties: List<EffectiveProperty>,
    override val loc: Int,
    override val endLoc: Int,
    val doc: String? = null,
) : EffectiveValue {
    override val type: ResolvedType get() = ResolvedDefaultRule
    /**
     * Span runs from the first head name's start to the last one's end. An empty head throws
     * NoSuchElementException.
     */
    public val headLoc: Int get() = head.first().loc
    public val headEndLoc: Int get() = head.last().endLoc
}
