package xdl.schema.ast

/** Comparison predicate: subject + op + literal value. */
data class ComparisonPredicate(
    val subject: PredicateSubject,
    val op: ComparisonOp,
    val value: LiteralValue,
    override val loc: Int,
    override val endLoc: Int,
) : Predicate
