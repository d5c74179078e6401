package xdl.eval

/** "[from] comes before [to]", as fold level [origin] wrote it; [sequence] keeps the writing order. */
internal data class OrderEdge(val from: Any, val to: Any, val origin: Int, val sequence: Int)
