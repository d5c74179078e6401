package xdl.eval

/**
 * The effective form of a container contribution; its type is the contribution's type.
 */
public data class EffectiveContainerContribution(
    val contribution: ContainerContribution,
    override val loc: Int,
    override val endLoc: Int,
) : EffectiveValue {
    /**
     * Delegates to the contribution, so the two types cannot diverge.
     */
    override val type: ResolvedType get() = contribution.type
}
