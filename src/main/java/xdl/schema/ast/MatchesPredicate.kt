package xdl.schema.ast

/** `it matches "regex"`: [loc] is the `matches` word, [subjectLoc] the subject. */
data class MatchesPredicate(
    val pattern: StringLiteral,
    override val loc: Int,
    val subjectLoc: Int,
    override val endLoc: Int,
) : Predicate
