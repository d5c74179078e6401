package xdl.eval

import xdl.data.ast.Value

/**
 * Evaluates an inline body [Value] against an expected [ResolvedType], producing an
 * [EffectiveValue]. Errors are collected on the side and drained via [takeErrors].
 */
public interface BodyEvaluator {
    /**
     * Evaluate [value] in standalone mode (no enclosing collection), against [expected].
     * May return null; evaluator failures are observable via [takeErrors].
     */
    public fun evaluateStandalone(value: Value, expected: ResolvedType): EffectiveValue?

    /** Drain and return any errors recorded since the last call. */
    public fun takeErrors(): List<EvalError>

    /** Extracts a [ListDescriptor] for a list body, or null when none can be produced. */
    public fun extractListDescriptor(value: Value, expected: ResolvedList): ListDescriptor?

    /** Extracts a [MapDescriptor] for a map body, or null when none can be produced. */
    public fun extractMapDescriptor(value: Value, expected: ResolvedMap): MapDescriptor?
}
