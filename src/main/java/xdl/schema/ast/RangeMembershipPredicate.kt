package xdl.schema.ast

/** `it in lower..upper` or `length in lower..upper`: [loc] is the `in` word. */
data class RangeMembershipPredicate(
    val subject: PredicateSubject,
    val lower: LiteralValue,
    val upper: LiteralValue,
    override val loc: Int,
    val subjectLoc: Int,
    override val endLoc: Int,
) : Predicate
