package xdl.eval

/**
 * A [DefaultsCell] serving one union branch.
 */
data class UnionCell(
    /** The branch the cell serves. */
    val branch: ResolvedType,
    /** The scalar value carried by the cell, if any. */
    val scalarValue: EffectiveValue?,
    /** Scope the contribution comes from. */
    val source: ScopeKey,
    val documentName: String,
    /** Location of the contribution supplying this cell. */
    val loc: Int,
    /** End location of the contribution supplying this cell. */
    val endLoc: Int,
    /** Layer id of the cell's contribution. */
    val layer: String,
    /** Optional preset the cell applies to. */
    val preset: String? = null,
) : DefaultsCell
