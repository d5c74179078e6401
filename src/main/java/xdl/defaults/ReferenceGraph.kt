package xdl.defaults

import xdl.gradle.reaction.PluginPassOrder

/** The graph of preset references: which presets reference which. */
internal object ReferenceGraph {
    /**
     * [order] lists referenced presets before those that reference them; [cyclic] holds the
     * presets on a reference cycle; [sccOf] gives each preset its strongly connected component.
     */
    class Analysis(val order: List<String>, val cyclic: Set<String>, val sccOf: Map<String, Set<String>>)

    fun analyze(nodes: Set<String>, edges: Map<String, Set<String>>): Analysis {
        val adjacent = nodes.associateWith { node -> edges[node].orEmpty().filterTo(HashSet()) { it in nodes } }
        val reach = transitiveClosure(nodes, adjacent)
        val sccOf = nodes.associateWith { v ->
            nodes.filterTo(sortedSetOf()) { u -> u == v || (u in reach.getValue(v) && v in reach.getValue(u)) }
        }
        val cyclic = nodes.filterTo(HashSet()) { sccOf.getValue(it).size > 1 || it in reach.getValue(it) }
        // The plugin pass order orders dependencies first, as references must be here.
        return Analysis(PluginPassOrder.of(adjacent), cyclic, sccOf)
    }
}
