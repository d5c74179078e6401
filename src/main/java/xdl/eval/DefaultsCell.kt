package xdl.eval

/**
 * A cell read from the defaults layer; implemented by [ComposedCell], [PoisonedCell],
 * [RecordPresenceCell], [ResolvedDefault] and [UnionCell].
 */
sealed interface DefaultsCell
