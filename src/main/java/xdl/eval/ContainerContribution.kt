package xdl.eval

/**
 * One container emission's own type projection plus the descriptor it was built from.
 */
sealed interface ContainerContribution {
  /** The own type projection — a list or a map shape. */
  val type: ResolvedType

  /** List branch. */
  data class OfList(val descriptor: ListDescriptor, override val type: ResolvedList) : ContainerContribution

  /** Map branch. */
  data class OfMap(val descriptor: MapDescriptor, override val type: ResolvedMap) : ContainerContribution
}
