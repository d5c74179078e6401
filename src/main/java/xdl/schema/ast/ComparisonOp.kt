/*
 * Lists the six operators that a comparison predicate applies between its subject and a literal
 * value.
 */
package xdl.schema.ast

// ═══════════════════════════════════════════════════════════════════════════
// Comparison Operators (for comparison predicates)
// ═══════════════════════════════════════════════════════════════════════════

enum class ComparisonOp {
    EQ,

    NEQ,

    LT,

    LE,

    GT,

    GE,
}
