package xdl.defaults

/**
 * The authority order `<` between contributors. It is an **input** the composer consumes, not something
 * Defaults computes itself.
 */
public fun interface AuthorityOrder {
    /** Relative authority of [a] vs [b]. Reflexive compare is [Authority.INCOMPARABLE]. */
    public fun compare(a: ContributorId, b: ContributorId): Authority

    public companion object {
        /** No order known: every pair is incomparable. */
        public val NONE: AuthorityOrder = AuthorityOrder { _, _ -> Authority.INCOMPARABLE }

        /**
         * Derive the order from a depends-on map: more-reachable = more authoritative. A pair that reaches
         * each other, or neither reaches the other, is [Authority.INCOMPARABLE].
         */
        public fun reachability(dependsOn: Map<ContributorId, Set<ContributorId>>): AuthorityOrder {
            // Nodes that appear only as targets are included, so edges into them are followed and
            // they get an entry.
            val closure = transitiveClosure(dependsOn.keys + dependsOn.values.flatten(), dependsOn)
            return AuthorityOrder { a, b ->
                when {
                    // Checked first: on a cycle both single tests hold, so both directions would
                    // otherwise report ABOVE. This also makes a == b incomparable.
                    b in (closure[a] ?: emptySet()) && a in (closure[b] ?: emptySet()) -> Authority.INCOMPARABLE
                    b in (closure[a] ?: emptySet()) -> Authority.ABOVE
                    a in (closure[b] ?: emptySet()) -> Authority.BELOW
                    else -> Authority.INCOMPARABLE
                }
            }
        }

        /**
         * Find a cycle in a depends-on edge-set, or null. A strict partial order cannot orient a cycle, so
         * the caller can reject it instead of deriving an order. Returned as the node cycle `a -> ... -> a`.
         */
        public fun findCycle(dependsOn: Map<ContributorId, Set<ContributorId>>): List<ContributorId>? {
            // Insertion order is the current DFS path, which is sliced to build the cycle.
            val onStack = LinkedHashSet<ContributorId>()
            // Nodes fully explored without finding a cycle; revisiting them cannot find one.
            val good = HashSet<ContributorId>()
            fun dfs(onStack: LinkedHashSet<ContributorId>, n: ContributorId): List<ContributorId>? {
                onStack.add(n)
                for (d in dependsOn[n] ?: emptySet()) {
                    // Slice the path from d to the current node and close it with d: stack [x, a,
                    // b] with edge b -> a gives [a, b, a].
                    if (d in onStack) return onStack.dropWhile { it != d } + d
                    if (d !in good) dfs(onStack, d)?.let { return it }
                }
                onStack.remove(n); good.add(n); return null
            }
            for (n in dependsOn.keys) {
                if (n in good) continue
                dfs(onStack, n)?.let { return it }
            }
            return null
        }
    }
}
