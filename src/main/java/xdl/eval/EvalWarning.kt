package xdl.eval

/**
 * A non-fatal finding surfaced for user feedback. Warnings accumulate
 * alongside errors in [EvaluationResult] and never suppress the
 * [EvaluationResult.definition], so an evaluation can emit a warning and
 * still produce a usable definition.
 *
 * `code` is the finding's stable identifier, or `null` for a warning that
 * carries no code. `related` carries secondary locations, an empty list for
 * a warning that cannot point to a second site.
 */
data class EvalWarning(
    val loc: Int,
    val documentName: String,
    val message: String,
    val endLoc: Int = loc,
    val code: String? = null,
    val related: List<RelatedLocation> = emptyList(),
)
