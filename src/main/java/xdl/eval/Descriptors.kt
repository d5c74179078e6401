package xdl.eval

/** A plain seed and nothing else: a literal written whole. */
val ListDescriptor.isLoneSeed: Boolean
    get() = seed == SeedOp.SEED && prepend.isEmpty() && append.isEmpty() && remove.isEmpty()

val MapDescriptor.isLoneSeed: Boolean
    get() = seed == SeedOp.SEED && put.isEmpty() && removeKeys.isEmpty() && sortKeys.isEmpty()

/** Element-wise written-value equality, in order. */
fun sameElements(a: List<EffectiveValue>, b: List<EffectiveValue>): Boolean =
    a.size == b.size && a.indices.all { writtenValueEquals(a[it], b[it]) }

/** Equal seed entries, compared as maps from key to contribution. */
fun mapEntriesEqual(
    a: List<Pair<EffectiveValue, MapValueContribution>>,
    b: List<Pair<EffectiveValue, MapValueContribution>>,
): Boolean = contributionImage(a) == contributionImage(b)

/** Two contributions describe the same list: seed, elements and every operation. */
fun sameFullDescriptor(a: ListDescriptor, b: ListDescriptor): Boolean =
    a.seed == b.seed && sameElements(a.seedElements, b.seedElements) && sameElements(a.prepend, b.prepend) &&
        sameElements(a.append, b.append) && sameElements(a.remove, b.remove)

/** Two contributions describe the same map: seed, entries, puts, removes and sort keys. */
fun sameFullDescriptor(a: MapDescriptor, b: MapDescriptor): Boolean =
    a.seed == b.seed && mapEntriesEqual(a.seedEntries, b.seedEntries) && mapEntriesEqual(a.put, b.put) &&
        a.removeKeys.map(::writtenValueKey) == b.removeKeys.map(::writtenValueKey) &&
        a.sortKeys.map(::writtenValueKey) == b.sortKeys.map(::writtenValueKey)

private fun contributionImage(entries: List<Pair<EffectiveValue, MapValueContribution>>): Map<Any, Any> =
    entries.associate { (key, contribution) -> valueKey(key) to contributionKey(contribution) }

/** A comparison key of a contribution, blind to source locations. */
private fun contributionKey(c: MapValueContribution): Any = when (c) {
    is MapValueContribution.Scalar -> writtenValueKey(c.value)
    is MapValueContribution.UnionValue -> c.branch to contributionKey(c.inner)
    is MapValueContribution.NestedList -> listOf(c.descriptor.seed, c.descriptor.seedElements, c.descriptor.prepend, c.descriptor.append, c.descriptor.remove)
        .map { if (it is List<*>) it.map { v -> writtenValueKey(v as EffectiveValue) } else it }
    is MapValueContribution.NestedMap -> listOf(c.descriptor.seed, contributionImage(c.descriptor.seedEntries), contributionImage(c.descriptor.put),
        c.descriptor.removeKeys.map(::writtenValueKey), c.descriptor.sortKeys.map(::writtenValueKey))
    is MapValueContribution.NestedRecord -> c.type to c.leaves.map { it.name to contributionKey(it.contribution) }
}
