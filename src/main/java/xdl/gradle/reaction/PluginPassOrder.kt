package xdl.gradle.reaction

/**
 * The static plugin pass order: orders plugins by their declared dependencies, collapsing
 * mutually dependent plugins into one stratum.
 */
internal object PluginPassOrder {

    /**
     * Plugin simple name → the in-set simple names it depends on (edges to names outside the
     * key set are dropped). Mutually dependent plugins form one stratum whose members are
     * emitted in sorted order.
     */
    fun of(dependsOn: Map<String, Set<String>>): List<String> {
        val nodes: Set<String> = dependsOn.keys
        // A dependency on a name that is not a key is dropped here, so it never affects the order.
        val adj: Map<String, Set<String>> = nodes.associateWith { node ->
            (dependsOn[node] ?: emptySet()).filterTo(HashSet()) { it in nodes }
        }
        // STRONGLY-CONNECTED COMPONENTS via mutual reachability: members are SORTED, so the
        // component list — and the whole order — is deterministic.
        val reach = transitiveClosure(nodes, adj)
        val componentOf = HashMap<String, Int>()
        val components = ArrayList<List<String>>()
        for (v in nodes) {
            if (v in componentOf) continue
            // The u == v test keeps a lone node in its own component even though its reach set
            // excludes itself without a cycle. For a→b, b→a, c→a this gives [a, b] and [c].
            val members = nodes.filter { u ->
                u == v || (u in reach.getValue(v) && v in reach.getValue(u))
            }.sorted()
            val id = components.size
            members.forEach { componentOf[it] = id }
            components.add(members)
        }
        // CONDENSED DAG: a component's deps = its members' deps minus its own stratum.
        val deps: Array<MutableSet<Int>> = Array(components.size) { HashSet() }
        for ((node, nodeDeps) in adj) {
            val ci = componentOf.getValue(node)
            for (d in nodeDeps) {
                val cd = componentOf.getValue(d)
                if (ci != cd) {
                    // Edges inside one component are skipped, so a cycle never blocks its own
                    // component from becoming ready.
                    deps[ci].add(cd)
                }
            }
        }
        // KAHN, ties broken by the component's first (smallest) member name; [deps] is acyclic
        // by construction (condensation).
        val emitted = BooleanArray(components.size)
        val out = ArrayList<String>(nodes.size)
        repeat(components.size) {
            // Every step rescans all components and emits exactly one, taking quadratic time in
            // the component count. For the example above, the order is a, b, c.
            val ready = components.indices.filter { i -> !emitted[i] && deps[i].all { emitted[it] } }
            val next = ready.minByOrNull { components[it].first() }
                ?: error("plugin pass order: no ready component (condensed graph must be acyclic)")
            emitted[next] = true
            out.addAll(components[next])
        }
        return out
    }

    /** For each node, the nodes it transitively reaches over [edges] (the node itself included
     *  when it sits on a cycle). */
    private fun transitiveClosure(nodes: Set<String>, edges: Map<String, Set<String>>): Map<String, Set<String>> = nodes.associateWith { start ->
        val seen = HashSet<String>()
        val frontier = ArrayDeque<String>()
        frontier.addLast(start)
        while (frontier.isNotEmpty()) {
            // Only the final reached set is used, so the stack order does not change the result.
            val cur = frontier.removeLast()
            for (next in edges[cur] ?: emptySet()) {
                if (seen.add(next)) frontier.addLast(next)
            }
        }
        // The start node appears here only if some path leads back to it.
        seen
    }
}
