package xdl.eval

/**
 * The result of [Evaluator.evaluate]. [definition] is `null` when
 * evaluation could not produce an instance (so [errors] is non-empty),
 * and non-`null` otherwise — possibly alongside non-fatal [warnings],
 * which accumulate for user feedback without ever suppressing the
 * definition.
 */
data class EvaluationResult(
    val definition: EffectiveDefinition?,
    val errors: List<EvalError>,
    val warnings: List<EvalWarning> = emptyList(),
)
