package xdl.defaults

/** The exact literals Defaults emits for top-of-row annotation kinds. */
public const val INCOMPARABLE_DETAIL: String = "incomparable — neither depends on the other"
public const val SAME_SPECIFICITY_DETAIL: String = "defined at the same specificity"

/**
 * Transitive closure over a directed edge-map: from each node, the set of nodes REACHABLE by following
 * edges through the whole chain, not just direct children. Edges are only followed to nodes present in [nodes].
 */
public fun <N> transitiveClosure(nodes: Set<N>, edges: Map<N, Set<N>>): Map<N, Set<N>> = nodes.associateWith { start ->
    val seen = LinkedHashSet<N>()
    // The start is not seeded into seen, so it is in its own closure only when a cycle leads back
    // to it.
    val stack = ArrayDeque(edges[start].orEmpty().filter { it in nodes })
    while (stack.isNotEmpty()) {
        val d = stack.removeLast()
        if (seen.add(d)) stack.addAll((edges[d] ?: emptySet()).filter { it in nodes })
    }
    seen
}

/**
 * Keep the maximal-authority antichain for a group of same-FQN contributions.
 * Generic over the carrier item and how to read each contribution's layer-id / contributor-id.
 *
 * Algorithm:
 *  1. Restrict to the topmost-present layer precedence (lower-precedence layers are excluded outright).
 *  2. Per contributor, pass its contributions through [refineGroup] (identity by default).
 *  3. Keep only the maximal antichain of those contributors under the authority order `<`.
 *  4. Preserve the original per-contributor order of the kept antichain.
 */
public inline fun <T> maximalAntichain(
    items: List<T>,
    layerOf: (T) -> LayerId,
    contributorOf: (T) -> ContributorId?,
    layers: Layers,
    authority: AuthorityOrder,
    refineGroup: (List<T>) -> List<T> = { it },
): List<T> {
    // maxOf throws on an empty list, so items must be non-empty.
    val topPrec = items.maxOf { layers.precedence(layerOf(it)) }
    val top = items.filter { layers.precedence(layerOf(it)) == topPrec }

    // Group the top-layer contributions per contributor and refine each group.
    val perContributor = LinkedHashMap<ContributorId?, List<T>>()
    for ((contributor, cs) in top.groupBy(contributorOf)) perContributor[contributor] = refineGroup(cs)

    // A contributor is kept unless another is strictly ABOVE it, so incomparable or mutually
    // reachable ones all survive. With A ABOVE B and C incomparable to both, A and C are kept. A
    // null id passes only when it is the sole contributor.
    val kept = perContributor.keys.filter { c ->
        if (c == null) perContributor.size == 1
        else perContributor.keys.none { d -> d != null && d != c && authority.compare(d, c) == Authority.ABOVE }
    }
    // Preserve per-contributor ordering: walk kept contributors in encounter order, emit their items in list order.
    return kept.flatMap { perContributor.getValue(it) }
}
