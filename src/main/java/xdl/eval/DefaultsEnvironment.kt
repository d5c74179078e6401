package xdl.eval

/**
 * Immutable view of registry defaults, keyed by an activation path.
 */
public class DefaultsEnvironment internal constructor(
    cellsByPath: Map<ActivationPath, Map<String, DefaultsCell>>,
    public val errors: List<EvalError>,
    public val warnings: List<RegistryWarning> = emptyList(),
    activationOriginsByPath: Map<ActivationPath, List<ActivationOrigin>> = emptyMap(),
    appliedPresetsByPath: Map<ActivationPath, Map<String, AppliedPreset>> = emptyMap(),
) {
    /**
     * Every scope reached by any input path has a root here, even when that root holds no cells.
     */
    private val rootNodes: Map<ExtensibleScope, PathNode>
    private val nodesByPath: Map<ActivationPath, PathNode>
    /**
     * Only roots with non-empty cells are kept, so a scope with an empty root is absent here.
     */
    private val rootCells: Map<ExtensibleScope, Map<String, DefaultsCell>>

    /**
     * Build-time tree; roots carry a null step.
     */
    private class MutableNode(val step: Step?) {
        var cells: Map<String, DefaultsCell> = emptyMap()
        var origins: List<ActivationOrigin> = emptyList()
        var applied: Map<String, AppliedPreset> = emptyMap()
        val children: LinkedHashMap<Step, MutableNode> = linkedMapOf()

        // Post-order: descendants enter flat before their ancestor, so iteration lists deeper
        // paths first within each root.
        fun freeze(path: ActivationPath, flat: MutableMap<ActivationPath, PathNode>): PathNode {
            val frozenChildren = if (children.isEmpty()) {
                emptyList()
            } else {
                children.map { (step, child) -> child.freeze(path + step, flat) }
            }
            val node = PathNode(step, cells, origins, frozenChildren, applied)
            flat[path] = node
            return node
        }
    }

    /**
     * Inputs may name the same path in several maps; each map fills its own field of the one
     * shared node.
     */
    init {
        val roots = LinkedHashMap<ExtensibleScope, MutableNode>()
        // Missing intermediate nodes are created with empty data, so paths() also lists prefixes
        // that were never given cells.
        fun nodeFor(path: ActivationPath): MutableNode {
            var node = roots.getOrPut(path.head) { MutableNode(step = null) }
            for (step in path.steps) node = node.children.getOrPut(step) { MutableNode(step) }
            return node
        }
        // An empty cells map or origins list still creates a node; only empty applied-preset maps
        // are skipped.
        for ((path, cells) in cellsByPath) nodeFor(path).cells = cells
        for ((path, origins) in activationOriginsByPath) nodeFor(path).origins = origins
        appliedPresetsByPath.forEach { (path, applied) ->
            if (applied.isNotEmpty()) nodeFor(path).applied = applied
        }

        val flat = linkedMapOf<ActivationPath, PathNode>()
        val frozen = linkedMapOf<ExtensibleScope, PathNode>()
        val cellsOnly = linkedMapOf<ExtensibleScope, Map<String, DefaultsCell>>()
        roots.forEach { (head, node) ->
            val root = node.freeze(ActivationPath.of(head), flat)
            frozen[head] = root
            if (root.cells.isNotEmpty()) cellsOnly[head] = root.cells
        }
        rootNodes = frozen
        nodesByPath = flat
        rootCells = cellsOnly
    }

    /** Cells at [scope]'s root activation, or empty when there are none. */
    public fun forScope(scope: ExtensibleScope): Map<String, DefaultsCell> =
        rootCells[scope] ?: emptyMap()

    /** Root node for [scope], or null when none exists. */
    public fun root(scope: ExtensibleScope): PathNode? = rootNodes[scope]

    /** Exact frozen node for a concrete path, or null when none exists. */
    public fun nodeAt(path: ActivationPath): PathNode? = nodesByPath[path]

    /**
     * Cells at exactly [path], or empty when there is no node there.
     */
    public fun cellsAt(path: ActivationPath): Map<String, DefaultsCell> =
        nodesByPath[path]?.cells ?: emptyMap()

    /**
     * Cells of the first node found by walking [steps] from [head], then from each step's scope
     * over the remaining steps; empty when no such node exists.
     */
    public fun cellsReaching(head: ExtensibleScope, steps: List<Step>): Map<String, DefaultsCell> =
        nodeReaching(head, steps)?.cells ?: emptyMap()

    /** The node [cellsReaching] takes its cells from, or null. */
    private fun nodeReaching(head: ExtensibleScope, steps: List<Step>): PathNode? {
        // Index 0 walks every step from head. Index i restarts at the root of step i-1's scope and
        // walks the remaining steps. For steps [a, b], the tries are head/a/b, then a.scope/b,
        // then b.scope's root alone.
        for (ancestorIndex in 0..steps.size) {
            val ancestor = if (ancestorIndex == 0) head else steps[ancestorIndex - 1].scope
            // The first node found wins even if its cells are empty; the search does not fall back
            // further.
            return nodeFrom(ancestor, steps, startIndex = ancestorIndex) ?: continue
        }
        return null
    }

    /** Convenience form of [cellsReaching] for an [ActivationPath]. */
    public fun cellsReaching(path: ActivationPath): Map<String, DefaultsCell> =
        cellsReaching(path.head, path.steps)

    private fun nodeFrom(
        startScope: ExtensibleScope,
        steps: List<Step>,
        startIndex: Int,
    ): PathNode? {
        var node = rootNodes[startScope] ?: return null
        var index = startIndex
        while (index < steps.size) {
            // Children are matched on both step name and step scope.
            node = node.child(steps[index].name, steps[index].scope) ?: return null
            index++
        }
        return node
    }

    /**
     * Applied presets at exactly [path], keyed by preset name; empty when there is no node there.
     */
    public fun appliedPresetsAt(path: ActivationPath): Map<String, AppliedPreset> =
        nodesByPath[path]?.appliedPresets ?: emptyMap()

    /** All non-empty applied-preset maps, keyed by path. */
    public fun appliedPresetsByPath(): Map<ActivationPath, Map<String, AppliedPreset>> =
        buildMap {
            for ((path, node) in nodesByPath) if (node.appliedPresets.isNotEmpty()) put(path, node.appliedPresets)
        }

    /**
     * Copy of this environment with [applied] replacing the applied presets; cells, origins and
     * diagnostics are kept.
     */
    public fun withAppliedPresets(
        applied: Map<ActivationPath, Map<String, AppliedPreset>>,
    ): DefaultsEnvironment {
        // Empty cells and origins are dropped; init recreates any needed intermediate nodes. A
        // node kept only by its old presets disappears unless applied names it.
        val cells = buildMap {
            for ((path, node) in nodesByPath) if (node.cells.isNotEmpty()) put(path, node.cells)
        }
        val origins = buildMap {
            for ((path, node) in nodesByPath) if (node.activationOrigins.isNotEmpty()) put(path, node.activationOrigins)
        }
        // Empty maps in applied create no node, since init skips them.
        return DefaultsEnvironment(cells, errors, warnings, origins, applied)
    }

    /** Activation origins at this exact activation path. */
    public fun activationOriginsAt(path: ActivationPath): List<ActivationOrigin> =
        nodesByPath[path]?.activationOrigins ?: emptyList()

    /** Activation origins of the node [cellsReaching] finds for [path]. */
    public fun activationOriginsReaching(path: ActivationPath): List<ActivationOrigin> =
        nodeReaching(path.head, path.steps)?.activationOrigins ?: emptyList()

    /** Every path that has a node in the tree. */
    public fun paths(): Set<ActivationPath> = nodesByPath.keys

    /** Frozen nodes keyed by their exact path. */
    public fun nodes(): Map<ActivationPath, PathNode> = nodesByPath

    /** Copy with the extra errors and warnings appended; this environment when both are empty. */
    public fun withExtraDiagnostics(
        extraErrors: List<EvalError>,
        extraWarnings: List<RegistryWarning>,
    ): DefaultsEnvironment {
        // Returns the same instance, not a copy.
        if (extraErrors.isEmpty() && extraWarnings.isEmpty()) return this
        return DefaultsEnvironment(
            buildMap {
                for ((path, node) in nodesByPath) if (node.cells.isNotEmpty()) put(path, node.cells)
            },
            errors + extraErrors,
            warnings + extraWarnings,
            buildMap {
                for ((path, node) in nodesByPath) if (node.activationOrigins.isNotEmpty()) {
                    put(path, node.activationOrigins)
                }
            },
            appliedPresetsByPath(),
        )
    }

    /**
     * True only when there are no nodes; errors and warnings are not considered.
     */
    public fun isEmpty(): Boolean = nodesByPath.isEmpty()

    /**
     * Same map as rootCells: roots with no cells are omitted.
     */
    public fun entries(): Map<ExtensibleScope, Map<String, DefaultsCell>> = rootCells

    /**
     * Each entry of of's byScope becomes the root path of that scope.
     */
    public companion object {
        /** The empty environment. */
        public val EMPTY: DefaultsEnvironment = DefaultsEnvironment(emptyMap(), emptyList(), emptyList(), emptyMap())

        /** Build an environment from per-scope root cells and its diagnostics. */
        public fun of(
            byScope: Map<ExtensibleScope, Map<String, DefaultsCell>>,
            errors: List<EvalError>,
            warnings: List<RegistryWarning> = emptyList(),
        ): DefaultsEnvironment = DefaultsEnvironment(byScope.mapKeys { (scope, _) -> ActivationPath.of(scope) }, errors, warnings, emptyMap())

        public fun ofPaths(
            cells: Map<ActivationPath, Map<String, DefaultsCell>>,
            errors: List<EvalError>,
            warnings: List<RegistryWarning> = emptyList(),
            activationOrigins: Map<ActivationPath, List<ActivationOrigin>> = emptyMap(),
            appliedPresets: Map<ActivationPath, Map<String, AppliedPreset>> = emptyMap(),
        ): DefaultsEnvironment = DefaultsEnvironment(cells, errors, warnings, activationOrigins, appliedPresets)
    }
}

/**
 * Render a [MapOrderPoison] as a message.
 *
 * The cycle is flattened to a chain of its entry keys and each `(before, after)` edge is listed
 * with the contributor that introduced it. [MapOrderPoison.path] is rendered after the map name so
 * a nested conflict names where in the value it sits.
 */
internal fun renderMapOrderConflict(prop: String, poison: MapOrderPoison): String {
    // The cycle must be non-empty, since first() throws on an empty list. The chain reads
    // correctly only when each edge's before equals the previous edge's after.
    val chain = buildString {
        append(poison.cycle.first().before.renderMapOrderConflictKey())
        // For edges a→b and b→a, this gives "a → b → a", closing on the first key.
        for (e in poison.cycle) append(" → ").append(e.after.renderMapOrderConflictKey())
    }
    // One indented line per edge, in cycle order.
    val edges = poison.cycle.joinToString("\n") { e ->
        "  ${e.contributor.label} requires ${e.before.renderMapOrderConflictKey()} before ${e.after.renderMapOrderConflictKey()}"
    }
    // An empty path renders nothing, so the message goes straight from the map name to the reason.
    return "map '$prop'${renderPoisonPath(poison.path)} has no defined entry order: $chain forms a cycle:\n$edges\n" +
        "the contributors are incomparable (same layer, no dependency edge between them)"
}

/** Lookup key for a poison path: each key step through [valueKey], each leaf step by its name. */
internal fun List<PoisonPathStep>.poisonPathKey(): List<Any?> = map { step ->
    when (step) {
        is PoisonPathStep.Key -> valueKey(step.key)
        is PoisonPathStep.Leaf -> step.name
    }
}

/** Readable path context as ` key …` / ` leaf '…'` segments; primitive keys use their literal
 *  rendering when there is one. */
internal fun renderPoisonPath(path: List<PoisonPathStep>): String = path.joinToString("") { step ->
    when (step) {
        is PoisonPathStep.Key -> " key ${(step.key as? EffectivePrimitive)?.let { renderPrimitiveLiteral(it.value) } ?: step.key}"
        is PoisonPathStep.Leaf -> " leaf '${step.name}'"
    }
}

/** A cycle node made human-readable; falls back to [toString] when it has no primitive literal form. */
private fun EffectiveValue.renderMapOrderConflictKey(): String =
    (this as? EffectivePrimitive)?.let { renderPrimitiveLiteral(it.value) } ?: toString()
