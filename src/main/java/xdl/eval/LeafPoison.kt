package xdl.eval

/** One poisoned container together with its location from the evaluated root. */
data class LeafPoison(val path: List<PoisonPathStep>, val poison: ContainerPoison)
