package xdl.data.ast

/**
 * `Head { … }`: a top-level body, a defaults rule, a union branch or a preset use. The head is
 * one or more names joined by `&`. Blocks compare by identity, since rules are keyed by identity.
 */
class NamedBlock(
    val head: List<QualifiedName>,
    val properties: List<PropertyAssignment>,
    override val loc: Int,
    override val endLoc: Int,
    val docComment: DocComment? = null,
) : Value {
    /** The head's only component, or null for `A & B`. */
    val soleName: QualifiedName? get() = head.singleOrNull()

    /** The head's only component when it is also undotted. */
    val simpleName: Identifier? get() = soleName?.takeUnless { it.isQualified }?.last
}
