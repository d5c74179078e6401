package xdl.schema.ast

// ═══════════════════════════════════════════════════════════════════════════
// Comparison Operators (for comparison predicates)
// ═══════════════════════════════════════════════════════════════════════════

enum class ComparisonOp {
    /**
     * Operator relating a predicate subject to its literal value in ComparisonPredicate.
     */
    EQ,

    NEQ,

    LT,

    LE,

    GT,

    GE,
}
