package xdl.schema.ast

/** `it in [a, b]`: [loc] is the `in` word, [subjectLoc] the subject. */
data class SetMembershipPredicate(
    val values: List<LiteralValue>,
    override val loc: Int,
    val subjectLoc: Int,
    override val endLoc: Int,
) : Predicate
