package xdl.eval

/**
 * One typed `before`/`after` reference, paired with its [origin].
 *
 * Values are kept as `Any` so participants can be compared without coercing.
 */
internal class RawCycleEdge(
    val origin: Int,
    val before: Any,
    val after: Any,
)
