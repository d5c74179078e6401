package xdl.defaults

import xdl.data.ast.AnonymousBlock
import xdl.data.ast.Identifier
import xdl.data.ast.NamedBlock
import xdl.data.ast.PropertyAssignment
import xdl.eval.ActivationPath
import xdl.eval.AppliedPreset
import xdl.eval.DefaultsEnvironment
import xdl.eval.EffectiveDefaultsEntry
import xdl.eval.EvalError
import xdl.eval.ExtensibleScope
import xdl.eval.PoisonContributor
import xdl.eval.RegistryWarning
import xdl.eval.SchemaRegistry
import xdl.eval.getScopeLabel
import xdl.eval.relatedLocations

/**
 * Composes the [PresetTable] from the contributions' preset rules.
 *
 * Presets are resolved in reference-graph order. A name whose reference component
 * contains a cycle becomes a poisoned entry, warned once per SCC at its
 * lexicographically least member's site. Every other preset warns if shadowed by a
 * concrete entry, and its rules merge through a nested [DefaultsEngine] run.
 */
object PresetComposer {

    /**
     * Letter or underscore first, then letters, digits, underscores or hyphens: "base-ui" passes,
     * "1x" fails.
     */
    private val PRESET_KEY_PATTERN = Regex("^[a-zA-Z_][a-zA-Z0-9_-]*$")

    /** The invoking layer for preset-vs-preset value resolution. */
    private const val COMPOSE_INVOKING_LAYER = "compose"

    /** One preset definition point, tagged with its document's layer, plus the
     *  comment attached to the rule. */
    private class Point(
        val layer: LayerId,
        val contributor: ContributorId,
        val documentName: String,
        val keyLoc: Int,
        val keyEndLoc: Int,
        val rule: NamedBlock,
        val doc: String?,
    )

    /**
     * Build the preset table from [contributions], the [layers], the
     * [authority] preference, and the [registry].
     */
    fun compose(
        contributions: List<Contribution>,
        layers: Layers,
        authority: AuthorityOrder,
        registry: SchemaRegistry,
    ): PresetResult {
        // Collect every preset definition point, tagged with its contribution's layer.
        val grouped: MutableMap<String, MutableList<Point>> = mutableMapOf()
        for (contribution in contributions) {
            for (nr in contribution.presetRules) {
                grouped.getOrPut(nr.name) { mutableListOf() }.add(
                    Point(
                        contribution.layer,
                        contribution.contributor,
                        contribution.documentName,
                        nr.keyLoc,
                        nr.keyEndLoc,
                        nr.rule,
                        nr.doc,
                    )
                )
            }
        }

        if (grouped.isEmpty()) return PresetResult(PresetTable.EMPTY, emptyList(), emptyList())

        val errors = mutableListOf<EvalError>()
        val warnings = mutableListOf<RegistryWarning>()
        val entries = mutableMapOf<String, PresetEntry>()
        // The reference winners of every nested engine run, collected for the result.
        val effectiveByRule = identityMapOf<NamedBlock, EffectiveDefaultsEntry>(contributions.size)

        // Resolves names against concrete registry entries only.
        val headResolver = DefaultsEntryResolver(registry)

        // Reference graph: a preset's edges are the preset names its rules reference.
        val presetNames = grouped.keys
        /**
         * Point does not override equals, so each definition point keys its own site list by
         * identity.
         */
        val sitesByPoint = HashMap<Point, List<PresetReferenceSite>>()
        /**
         * A name's edges are the union over all its definition points, in first-seen order.
         */
        val edges: Map<String, Set<String>> = grouped.mapValues { (_, points) ->
            val out = LinkedHashSet<String>()
            for (p in points) {
                val sites = referenceSites(p.rule, presetNames, headResolver)
                sitesByPoint[p] = sites
                for (s in sites) {
                    out.add(s.name)
                }
            }
            out
        }
        val analysis = ReferenceGraph.analyze(presetNames, edges)

        // Each cyclic SCC warns once, keyed by its lexicographically least member.
        val sccWarned = mutableSetOf<String>()

        /**
         * The loop relies on this order putting referenced presets before the presets that
         * reference them: both the resolver and propagatePoison only see entries already composed.
         */
        for (name in analysis.order) {
            val points = grouped.getValue(name)

            // An invalid name gets no entry, so presets referencing it find nothing there and are
            // not poisoned by it.
            if (!PRESET_KEY_PATTERN.matches(name)) {
                // Not an invocable identifier: an error at each definition site.
                for (p in points) {
                    errors += EvalError(
                        p.keyLoc,
                        p.documentName,
                        "preset name '$name' is not an invocable identifier",
                        p.keyEndLoc,
                    )
                }
                continue
            }

            // Shadowing: a concrete entry with the same name hides the preset.
            val concreteLabel = headResolver.firstConcreteMatchLabel(name)
            if (concreteLabel != null) {
                // Only the first definition point is warned; composition continues and the
                // shadowing label rides on the entry.
                val first = points.first()
                warnings += RegistryWarning(
                    first.keyLoc,
                    first.documentName,
                    "preset '$name' is shadowed by $concreteLabel and can never be invoked or referenced",
                    first.keyEndLoc,
                )
            }

            // Cyclic SCC: poisoned entry + a single canonical warning
            if (name in analysis.cyclic) {
                val cycleMembers = analysis.sccOf.getValue(name)
                val witness = witnessCycle(cycleMembers, edges)
                val detail = "preset reference cycle: ${witness.joinToString(" → ")}"
                // Sorted by member name, so every member of the SCC carries the identical
                // contributor list.
                val contributors = cycleMembers.sorted().map { member ->
                    val first = grouped.getValue(member).first()
                    PoisonContributor(member, first.documentName, first.keyLoc, first.keyEndLoc)
                }
                entries[name] = PoisonedPreset(
                    name,
                    contributors,
                    detail,
                    concreteLabel,
                )
                val sccKey = cycleMembers.min()
                // Each member gets its own poisoned entry, but the warning is emitted only for the
                // first member of an SCC that this loop reaches.
                if (sccWarned.add(sccKey)) {
                    // Site at the lexicographically least member — one diagnostic for
                    // the whole SCC.
                    val anchor = grouped.getValue(sccKey).first()
                    warnings += RegistryWarning(
                        anchor.keyLoc,
                        anchor.documentName,
                        detail,
                        anchor.keyEndLoc,
                        "W-DEFAULT-CONFLICT",
                        relatedLocations(contributors),
                    )
                }
                continue
            }

            // References resolve against the presets composed so far.
            val resolveFromHere = presetResolverFor(
                PresetTable.of(entries),
                DefaultsEnvironment.EMPTY,
                layers,
                authority,
                COMPOSE_INVOKING_LAYER,
                null,
            )
            val headAtLayer = DefaultsEntryResolver(registry, presetResolver = resolveFromHere)

            // A head that fails to resolve drops its candidate; resolvePresetHead records the
            // error itself.
            val candidates = points.mapNotNull { p ->
                headAtLayer.resolvePresetHead(p.documentName, p.rule.head, errors)
                    ?.let { Candidate(p, it) }
            }
            if (candidates.isEmpty()) {
                // Without a poisoned reference the name gets no entry at all, so the result is
                // ignored.
                propagatePoison(entries, edges, grouped, name, concreteLabel)
                continue
            }

            // The highest-precedence, non-dominated candidates; distinct heads among
            // them poison the preset.
            val winningLevel = antichain(candidates, layers, authority)
            val distinctScopes = winningLevel.map { it.scope }.distinct()
            // More than one scope is only possible when incomparable contributors, or one
            // contributor's several rules, win with different heads.
            if (distinctScopes.size > 1) {
                entries[name] = wholePoison(name, winningLevel, warnings, concreteLabel)
                continue
            }
            val specificScope = distinctScopes.first()

            // Rules at the winning scope that no candidate at another scope dominates.
            val mergeable = candidates.filter { p ->
                if (p.scope != specificScope) return@filter false
                // Same-scope rules from lower layers still merge unless a candidate with a
                // different head at a higher layer, or one ranked above it by authority in the
                // same layer, outranks them.
                candidates.none { q -> q.scope != specificScope && dominates(q, p, layers, authority) }
            }
            // Contributions regroup by document for the nested engine run.
            val groups = mergeable.groupBy { Triple(it.point.layer, it.point.contributor, it.point.documentName) }
            val syntheticContributions = groups.map { (key, ps) ->
                Contribution(key.first, key.second, key.third, ps.map { it.point.rule })
            }
            val composed = DefaultsEngine(registry, layers, authority, resolveFromHere, false)
                .run(syntheticContributions)
            errors += composed.environment.errors
            warnings += composed.environment.warnings
            effectiveByRule.putAll(composed.effectiveByRule)

            // Runs after the nested engine so that run's errors, warnings and winners are kept
            // even when the preset ends up poisoned.
            if (!propagatePoison(entries, edges, grouped, name, concreteLabel)) {
                // The first kept candidate, in candidate order, supplies the entry's location,
                // layer label and comment.
                val definition = winningLevel.first()
                // The first contributing document of each layer.
                val contributingLayers = LinkedHashMap<LayerId, String>()
                for (m in mergeable) {
                    // getOrPut keeps the first document seen per layer.
                    contributingLayers.getOrPut(m.point.layer) { m.point.documentName }
                }
                // The first non-winning head of each layer.
                val flooredScopes = LinkedHashMap<LayerId, ExtensibleScope>()
                for (c in candidates) {
                    if (c.scope != specificScope) {
                        flooredScopes.getOrPut(c.point.layer) { c.scope }
                    }
                }
                entries[name] = PresetLayer(
                    name,
                    specificScope,
                    markApplied(composed.environment, name, specificScope),
                    definition.point.documentName,
                    definition.point.keyLoc,
                    definition.point.keyEndLoc,
                    definition.point.layer.label,
                    concreteLabel,
                    definition.point.doc,
                    contributingLayers,
                    flooredScopes,
                )
                // Presets without references cannot be interposed, so the check is skipped.
                if (edges.getValue(name).isNotEmpty()) {
                    checkInterposition(name, mergeable, sitesByPoint, entries, layers, warnings)
                }
            }
        }

        // Build the table in definition order.
        val ordered = LinkedHashMap<String, PresetEntry>(entries.size)
        /**
         * The table follows first-definition order rather than analysis order; names with no entry
         * are skipped.
         */
        for (name in grouped.keys) {
            entries[name]?.let { ordered[name] = it }
        }
        return PresetResult(PresetTable.of(ordered), errors, warnings, effectiveByRule)
    }

    /** Poisons [name] when it references an already poisoned preset; true if it did. */
    private fun propagatePoison(
        entries: MutableMap<String, PresetEntry>,
        edges: Map<String, Set<String>>,
        byName: Map<String, List<Point>>,
        name: String,
        shadow: String?,
    ): Boolean {
        // References are sorted so the least poisoned name is reported: with poisoned references b
        // and a, the detail names 'a' and chains its own detail.
        val (refName, ref) = edges.getValue(name).sorted().firstNotNullOfOrNull { r ->
            (entries[r] as? PoisonedPreset)?.let { r to it }
        } ?: return false
        val first = byName.getValue(name).first()
        entries[name] = PoisonedPreset(
            name,
            listOf(PoisonContributor(name, first.documentName, first.keyLoc, first.keyEndLoc)),
            "references poisoned preset '$refName' (via ${ref.detail})",
            shadow,
        )
        return true
    }

    /** Warns where a referenced preset is redefined by a layer above the referencing
     *  contributor's, once per referenced name and contributor. */
    private fun checkInterposition(
        name: String,
        mergeable: List<Candidate>,
        sitesByPoint: Map<Point, List<PresetReferenceSite>>,
        entries: Map<String, PresetEntry>,
        layers: Layers,
        warnings: MutableList<RegistryWarning>,
    ) {
        for (m in mergeable) {
            val referenceSites = sitesByPoint[m.point] ?: continue
            if (referenceSites.isEmpty()) continue
            val layerPrec = layers.precedence(m.point.layer)
            // Reset for each definition point, so a name referenced twice in one rule warns once.
            val warned = HashSet<String>()
            for (site in referenceSites) {
                if (!warned.add(site.name)) continue
                // Poisoned or absent references are skipped.
                val referenced = entries[site.name] as? PresetLayer ?: continue
                // Picks the highest contributing layer strictly above the referencing layer:
                // referencing at precedence 1 with contributions at 2 and 3 reports the layer at
                // 3.
                val interposing = referenced.contributingLayers.entries
                    .filter { layers.precedence(it.key) > layerPrec }
                    .maxByOrNull { layers.precedence(it.key) }
                    ?: continue
                warnings += RegistryWarning(
                    site.loc,
                    m.point.documentName,
                    "preset '$name' references '${site.name}', which a higher " +
                        "'${interposing.key.label}' layer contribution " +
                        "(${interposing.value}) redefines" + headFlipClause(referenced, layerPrec, layers),
                    site.endLoc,
                    "W-PRESET-INTERPOSITION",
                )
            }
        }
    }

    /** The wording added when a floored head at or below [ownPrecedence] flips to the
     *  referenced preset's scope; empty otherwise. */
    private fun headFlipClause(refLayer: PresetLayer, ownPrecedence: Int, layers: Layers): String {
        // Picks the highest floored head at or below the referencing layer's precedence.
        val flip = refLayer.flooredScopes.entries
            .filter { layers.precedence(it.key) <= ownPrecedence }
            .maxByOrNull { layers.precedence(it.key) }
            ?: return ""
        return ", redefining its head from ${getScopeLabel(flip.value)} to " +
            getScopeLabel(refLayer.scope)
    }

    /** A poisoned entry for a winning level with distinct heads, plus its warning. */
    private fun wholePoison(
        name: String,
        antichain: List<Candidate>,
        warnings: MutableList<RegistryWarning>,
        shadow: String?,
    ): PoisonedPreset {
        // Labels name contributors when more than one is involved, otherwise documents.
        val crossContributor = antichain.distinctBy { it.point.contributor }.size > 1
        val detail = if (crossContributor) {
            "incomparable — neither depends on the other"
        } else {
            "defined at the same specificity"
        }
        val contributors = antichain.map { c ->
            val who = if (crossContributor) c.point.contributor.id else c.point.documentName
            PoisonContributor(
                "$who = ${getScopeLabel(c.scope)}",
                c.point.documentName,
                c.point.keyLoc,
                c.point.keyEndLoc,
            )
        }
        // Index 1 exists because the caller only gets here with at least two distinct scopes, so
        // the winning level holds at least two candidates; the warning anchors on the second one.
        val anchor = antichain[1]
        warnings += RegistryWarning(
            anchor.point.keyLoc,
            anchor.point.documentName,
            "conflicting preset '$name': ${contributors.joinToString(" and ") { it.label }} ($detail)",
            anchor.point.keyEndLoc,
            "W-DEFAULT-CONFLICT",
            relatedLocations(contributors),
        )
        return PoisonedPreset(name, contributors, detail, shadow)
    }

    /**
     * Depth-first walk from the least member, trying successors inside the SCC in sorted order, so
     * the witness is deterministic; for edges a→b, b→a, b→c it yields [a, b, a], always closing on
     * the start.
     */
    private fun witnessCycle(members: Set<String>, edges: Map<String, Set<String>>): List<String> {
        val start = members.min()
        val path = mutableListOf(start)
        val seen = mutableSetOf(start)
        fun dfs(current: String): List<String>? {
            val nexts = edges[current].orEmpty().filter { it in members }.sorted()
            for (next in nexts) {
                when (next) {
                    start -> return path + start
                    !in seen -> {
                        seen += next
                        path += next
                        dfs(next)?.let { return it }
                        // Backtracking unmarks the node so another branch can still pass through
                        // it.
                        path.removeAt(path.size - 1)
                        seen -= next
                    }
                }
            }
            return null
        }
        // Falls back to [start, start] when no path closes back on the start.
        return dfs(start) ?: listOf(start, start)
    }

    /**
     * The candidates at the highest layer precedence, minus those of contributors
     * that another contributor at that layer ranks above by [authority].
     */
    private fun antichain(cands: List<Candidate>, layers: Layers, authority: AuthorityOrder): List<Candidate> {
        // The caller passes a non-empty list; maxOf throws on an empty one.
        val topPrec = cands.maxOf { layers.precedence(it.point.layer) }
        val top = cands.filter { layers.precedence(it.point.layer) == topPrec }
        val perContributor = LinkedHashMap<ContributorId, List<Candidate>>()
        for ((contributor, cs) in top.groupBy { it.point.contributor }) {
            perContributor[contributor] = cs
        }
        // Any contributor outranked by another at the top layer is dropped; several mutually
        // unranked contributors all survive.
        val kept = perContributor.keys.filter { c ->
            perContributor.keys.none { d -> d != c && authority.compare(d, c) == Authority.ABOVE }
        }
        return kept.flatMap { perContributor.getValue(it) }
    }

    private fun dominates(q: Candidate, p: Candidate, layers: Layers, authority: AuthorityOrder): Boolean {
        val sq = layers.precedence(q.point.layer)
        val sp = layers.precedence(p.point.layer)
        // A higher layer always wins; within one layer only an ABOVE authority ranking dominates.
        return if (sq != sp) sq > sp
        else authority.compare(q.point.contributor, p.point.contributor) == Authority.ABOVE
    }

    /**
     * The preset references in [rule]: its name header and every binding key or
     * nested block name that names a preset in [tableNames] not shadowed by a
     * concrete entry.
     */
    internal fun referenceSites(
        rule: NamedBlock,
        tableNames: Set<String>,
        headResolver: DefaultsEntryResolver,
    ): List<PresetReferenceSite> {
        // Names shadowed by a concrete entry are never references, so they add no graph edges.
        fun isReference(name: String) = name in tableNames && headResolver.firstConcreteMatchLabel(name) == null
        fun addIfReference(sites: ArrayList<PresetReferenceSite>, id: Identifier) {
            if (isReference(id.name)) sites += PresetReferenceSite(id.name, id.loc, id.endLoc)
        }
        fun walk(properties: List<PropertyAssignment>, sites: ArrayList<PresetReferenceSite>) {
            for (pa in properties) {
                // Every binding key is checked, whatever its value.
                addIfReference(sites, pa.name)
                val value = pa.value
                if (value is NamedBlock) {
                    value.simpleName?.let { addIfReference(sites, it) }
                    walk(value.properties, sites)
                } else if (value is AnonymousBlock) {
                    walk(value.properties, sites)
                }
            }
        }
        val sites = ArrayList<PresetReferenceSite>()
        rule.simpleName?.let { addIfReference(sites, it) }
        walk(rule.properties, sites)
        return sites
    }

    /** One definition candidate: its definition point paired with the resolution of
     *  its head. */
    private class Candidate(
        val point: Point,
        val head: DefaultsEntryResolver.HeadResolution,
    ) { val scope: ExtensibleScope get() = head.fanOut.first() }
}

/**
 * Record preset [name] as applied at the root activation path of [scope].
 * Every already-applied preset that has no `by` attribution yet is
 * attributed to [name].
 */
private fun markApplied(
    environment: DefaultsEnvironment,
    name: String,
    scope: ExtensibleScope,
): DefaultsEnvironment {
    // LinkedHashMap keeps the environment's path order.
    val marks = LinkedHashMap<ActivationPath, Map<String, AppliedPreset>>()
    for ((path, applied) in environment.appliedPresetsByPath()) {
        marks[path] = applied.mapValues { (_, a) ->
            if (a.by == null) a.copy(by = name) else a
        }
    }
    val root = ActivationPath.of(scope)
    // Added after the loop with by = null, so this preset stays unattributed until the next
    // markApplied call attributes it.
    marks[root] = (marks[root] ?: emptyMap()) + (name to AppliedPreset(by = null))
    return environment.withAppliedPresets(marks)
}
