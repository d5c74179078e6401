/*
 * Resolves default-property contributions from layered documents into one cell per property for
 * each activation path, and collects the errors and warnings found along the way. run passes each
 * contribution's rules through DefaultsEntryResolver and sorts the results by path: candidates,
 * preset marks, activation origins and inherited poisons. It then closes those paths over their
 * prefixes and, for each path, pools the path's own candidates with demoted candidates from its
 * proper suffixes. resolveCell sends each pool to a scalar, union, record-presence, list or map
 * resolver. Scalar, union and record-presence winners come from antichainSurvivors, while list and
 * map pools are composed by ContainerCellComposer; conflicts become poisoned cells plus warnings.
 */
package xdl.defaults

import xdl.data.ast.NamedBlock
import xdl.eval.ActivationOrigin
import xdl.eval.ActivationPath
import xdl.eval.AppliedPreset
import xdl.eval.ContainerOrigin
import xdl.eval.ContainerPoison
import xdl.eval.DefaultsCell
import xdl.eval.DefaultsEnvironment
import xdl.eval.EffectiveDefaultsEntry
import xdl.eval.EffectivePrimitive
import xdl.eval.EffectiveValue
import xdl.eval.EvalError
import xdl.eval.ExtensibleScope
import xdl.eval.ListComposedCell
import xdl.eval.MapComposedCell
import xdl.eval.MapOrderPoison
import xdl.eval.NoopRemove
import xdl.eval.NoopSort
import xdl.eval.PoisonContributor
import xdl.eval.PoisonPathStep
import xdl.eval.PoisonedCell
import xdl.eval.PresetResolver
import xdl.eval.RecordPresenceCell
import xdl.eval.RegistryWarning
import xdl.eval.ResolvedDefault
import xdl.eval.SchemaRegistry
import xdl.eval.UnionCell
import xdl.eval.kindLabel
import xdl.eval.noPresets
import xdl.eval.relatedLocations
import xdl.eval.renderMapOrderConflict
import xdl.eval.renderPoisonPath
import xdl.eval.renderPrimitiveLiteral
import xdl.eval.renderTypeName
import xdl.eval.sameFullDescriptor
import xdl.eval.valueKey

/**
 * Keeps no state between calls, because each run builds its own maps. layers decides which layer
 * dominates and authority orders contributors. presetResolver is handed to every
 * DefaultsEntryResolver. warnNoopRemoves suppresses only the no-op remove warnings, not the no-op
 * sort warnings.
 */
class DefaultsEngine(
    private val registry: SchemaRegistry,
    private val layers: Layers,
    private val authority: AuthorityOrder,
    private val presetResolver: PresetResolver = noPresets,
    private val warnNoopRemoves: Boolean = true
) {
    /**
     * One contributed value for one property at one path, tagged with its layer, contributor, rank
     * and plane. When candidates from one contributor are compared, the lower rank wins.
     */
    private class Cand(
        val layer: LayerId,
        val contributor: ContributorId,
        val rank: Int,
        val value: DefaultsEntryResolver.EntryValue,
        val keyLabel: String,
        val plane: Plane
    ) {
        /**
         * Valid only when value is a Whole. resolveScalarCell and label depend on resolveCell
         * having already chosen the Whole kind; on any other kind the cast throws.
         */
        val default: ResolvedDefault
            get() = (value as DefaultsEntryResolver.EntryValue.Whole).default

        /**
         * Same contract as default, but for UnionBranch values; only the union resolvers and their
         * labels read it.
         */
        val unionBranch: DefaultsEntryResolver.EntryValue.UnionBranch
            get() = value as DefaultsEntryResolver.EntryValue.UnionBranch

        /**
         * Adds PATH_DEMOTION for each suffix step. For example, rank 3 reached from a suffix two
         * steps away becomes 3 + 100 * 2 = 203. Within one contributor it therefore loses the
         * min-rank filter in antichainSurvivors to a rank-3 candidate written on the path itself.
         */
        fun demoted(distance: Int): Cand =
            Cand(layer, contributor, rank + PATH_DEMOTION * distance, value, keyLabel, plane)
    }

    /**
     * The order of contributions matters. It fixes candidate order inside each bucket, which
     * decides which survivor comes first and becomes the monotonic winner. For inherited poisons,
     * a later contribution's cell replaces an earlier one with the same name on the same path.
     */
    fun run(contributions: List<Contribution>): EnvironmentResult {
        val errors = mutableListOf<EvalError>()
        val effectiveByRule: MutableMap<NamedBlock, EffectiveDefaultsEntry> = identityMapOf(contributions.size)
        val candidates = HashMap<ActivationPath, HashMap<String, MutableList<Cand>>>()
        val activationOrigins = HashMap<ActivationPath, MutableList<ActivationOrigin>>()
        val inheritedPoisons = HashMap<ActivationPath, HashMap<String, DefaultsCell>>()
        val appliedPresets = HashMap<ActivationPath, LinkedHashMap<String, AppliedPreset>>()
        val marksByContributor =
            LinkedHashMap<ActivationPath, LinkedHashMap<ContributorId, MutableList<DefaultsEntryResolver.AppliedMark>>>()

        for (c in contributions) {
            // Builds a fresh resolver for each contribution, labelled with that contribution's
            // layer, so errors and entries carry the right layer.
            val r = DefaultsEntryResolver(registry, c.layer.label, presetResolver)
                .resolveRuleList(c.documentName, c.rules)
            errors.addAll(r.errors)
            for (resolved in r.entries) {
                effectiveByRule[resolved.sourceRule] = resolved.effective
                for (f in resolved.contributions) {
                    for (target in f.targets) {
                        // Each target path gets its own Cand. A rule that reaches several paths is
                        // therefore counted once per path, and every copy shares the rule's rank
                        // and key label.
                        candidates.getOrPut(target.path) { HashMap() }
                            .getOrPut(f.name) { mutableListOf() }
                            .add(Cand(c.layer, c.contributor, resolved.rank, f.value, resolved.keyLabel, f.plane))
                    }
                }
                for (m in resolved.appliedMarks) {
                    // Marks are kept separate per contributor, in insertion order, because depths
                    // are only normalized within one contributor below.
                    marksByContributor.getOrPut(m.path) { LinkedHashMap() }
                        .getOrPut(c.contributor) { mutableListOf() }
                        .add(m)
                }
                for (a in resolved.extActivations) {
                    activationOrigins.getOrPut(a.path) { mutableListOf() }
                        .add(ActivationOrigin(a.documentName, a.loc, a.endLoc, a.layer))
                }
                for (poison in resolved.inheritedPoisons) {
                    for (target in poison.targets) {
                        // Last write wins: a later poison for the same property on the same path
                        // replaces the earlier one.
                        inheritedPoisons.getOrPut(target.path) { HashMap() }[poison.name] = poison.cell
                    }
                }
            }
        }

        val warnings = mutableListOf<RegistryWarning>()

        // Each contributor's marks are normalized relative to its
        // shallowest mark on the path.
        val paths = mutableSetOf<ActivationPath>()
        // The set stays closed under parent(). closeOverPrefixes stops as soon as it meets a path
        // already present, because that path's ancestors were added along with it.
        for (p in candidates.keys) closeOverPrefixes(p, paths)
        for (p in activationOrigins.keys) closeOverPrefixes(p, paths)
        for ((path, byContributor) in marksByContributor) {
            val into = appliedPresets.getOrPut(path) { LinkedHashMap() }
            for (marks in byContributor.values) {
                // For example, a contributor with marks at depths 2 and 4 yields relative depths 0
                // and 2. Contributors whose marks sit at different absolute depths thus become
                // comparable.
                val base = marks.minOf { it.depth }
                for (mark in marks) {
                    val rel = AppliedPreset(mark.by, mark.depth - base)
                    val held = into[mark.name]
                    // When several contributors mark the same preset name on one path, the held
                    // mark stays unless preferredOver says the new one beats it.
                    if (held == null || rel.preferredOver(held)) into[mark.name] = rel
                }
            }
        }
        // Preset and poison paths join the set too, so every path that carries anything gets an
        // entry in cellsByPath, even if that entry is empty.
        for (p in appliedPresets.keys) closeOverPrefixes(p, paths)
        for (p in inheritedPoisons.keys) closeOverPrefixes(p, paths)

        val cellsByPath = HashMap<ActivationPath, Map<String, DefaultsCell>>(paths.size)
        // Cache keyed by (suffix, property name), holding cells resolved only from that one
        // suffix's candidates.
        val suffixOnlyCells = HashMap<Pair<ActivationPath, String>, DefaultsCell>()
        for (path in paths) {
            val ownProps = candidates[path]
            // Candidates of every proper suffix of the path that has
            // any, together with its distance from the path.
            val suffixProps = path.properSuffixes().mapNotNull { (d, s) ->
                candidates[s]?.let { SuffixCands(d, s, it) }
            }
            // The insertion order puts the path's own names first, then suffix names in suffix
            // order, with duplicates dropped.
            val leafNames = LinkedHashSet<String>()
            ownProps?.keys?.let { leafNames.addAll(it) }
            for (sp in suffixProps) leafNames.addAll(sp.props.keys)
            // A path with no candidates anywhere on its suffix chain still gets an empty map, so
            // adoptInheritedPoisons and the environment can still see it.
            if (leafNames.isEmpty()) {
                cellsByPath[path] = emptyMap()
                continue
            }
            val scope = path.innermost
            val cells = HashMap<String, DefaultsCell>(leafNames.size)
            for (name in leafNames) {
                val own = ownProps?.get(name)
                // A property defined by exactly one suffix scope's
                // rules and no rule on the path itself: resolve it
                // once per suffix key and let every path sharing the
                // suffix reuse the identical cell.
                val shared = if (own == null) suffixProps.filter { name in it.props } else null
                // shared is null when the path has its own candidates for the name. When two or
                // more suffixes reach the name, their candidates have to be pooled below instead.
                if (shared != null && shared.size == 1) {
                    val sp = shared[0]
                    // Because the cell is cached, resolveCell and its warnings run only for the
                    // first path that reaches this suffix and name. The scope named in those
                    // warnings is that first path's innermost scope.
                    cells[name] = suffixOnlyCells.getOrPut(sp.suffix to name) {
                        resolveCell(scope, name, sp.props.getValue(name).map { it.demoted(sp.distance) }, warnings)
                    }
                    continue
                }
                // Otherwise pool the path's own candidates with every
                // reaching suffix's candidates, demoted by distance.
                val cands = if (own == null) mutableListOf()
                else own.toMutableList()
                for (sp in suffixProps) {
                    val xs = sp.props[name] ?: continue
                    for (c in xs) cands.add(c.demoted(sp.distance))
                }
                cells[name] = resolveCell(scope, name, cands, warnings)
            }
            cellsByPath[path] = cells
        }
        // Inherited poisons fill in only properties the path did not
        // resolve itself.
        adoptInheritedPoisons(inheritedPoisons, cellsByPath)

        // Warnings are deduplicated, since different paths can emit equal warnings for the same
        // contributions.
        return EnvironmentResult(
            DefaultsEnvironment.ofPaths(
                cellsByPath, errors, warnings.distinct(), activationOrigins, appliedPresets),
            effectiveByRule
        )
    }

    /**
     * Walks parent() upward, adding each path until it reaches the root or a path the set already
     * holds.
     */
    private fun closeOverPrefixes(path: ActivationPath, into: MutableSet<ActivationPath>) {
        var p: ActivationPath? = path
        while (p != null && into.add(p)) p = p.parent()
    }

    /**
     * Adds each inherited poison to its path's cells unless the path
     * already resolved a cell for that property.
     */
    private fun adoptInheritedPoisons(
        poisonsByPath: Map<ActivationPath, Map<String, DefaultsCell>>,
        cellsByPath: HashMap<ActivationPath, Map<String, DefaultsCell>>
    ) {
        for ((path, poisons) in poisonsByPath) {
            // A path with no resolved cells is treated as empty, so every poison it carries is
            // adopted.
            val resolved = cellsByPath[path] ?: emptyMap()
            val adopted = poisons.filterKeys { it !in resolved }
            if (adopted.isNotEmpty()) cellsByPath[path] = resolved + adopted
        }
    }

    // Dispatches on the kind of the first candidate on the best plane.
    private fun resolveCell(
        scope: ExtensibleScope,
        prop: String,
        cands: List<Cand>,
        warnings: MutableList<RegistryWarning>
    ): DefaultsCell {
        // Redundancy is checked over the whole pool before any winner is chosen, so a repeat is
        // reported even when another contributor's value wins.
        reportRedundant(scope, prop, cands, warnings)
        // Each resolver casts every candidate to the kind chosen here, so the pool must hold only
        // one kind of entry value.
        return when (writtenOrFirst(cands).value) {
            is DefaultsEntryResolver.EntryValue.Whole ->
                resolveScalarCell(scope, prop, cands, warnings)
            is DefaultsEntryResolver.EntryValue.ListContribution ->
                resolveListCell(scope, prop, cands, warnings)
            is DefaultsEntryResolver.EntryValue.MapContribution ->
                resolveMapCell(scope, prop, cands, warnings)
            is DefaultsEntryResolver.EntryValue.RecordPresence ->
                resolveRecordPresenceCell(cands)
            is DefaultsEntryResolver.EntryValue.UnionBranch ->
                resolveUnionCell(scope, prop, cands, warnings)
        }
    }

    /**
     * Compares only candidates that share contributor, layer and rank. In each such group the
     * first of every distinct value is kept, and each later equal value warns, so three identical
     * entries produce two warnings.
     */
    private fun reportRedundant(
        scope: ExtensibleScope,
        prop: String,
        rawCands: List<Cand>,
        warnings: MutableList<RegistryWarning>
    ) {
        // If any written candidate exists, only written ones are checked. A pool with no written
        // candidate yields an empty list here and no warning.
        val cands = writtenOnly(rawCands)
        if (cands.size < 2) return
        for (group in cands.groupBy { Triple(it.contributor, it.layer, it.rank) }.values) {
            if (group.size < 2) continue
            val seen = mutableListOf<Cand>()
            for (c in group) {
                if (seen.any { redundantWith(it.value, c.value) }) {
                    warnings += redundantWarning(scope, prop, c)
                } else seen += c
            }
        }
    }

    /**
     * Candidates of different kinds are never redundant. Scalars compare by valueKey, union
     * branches need the same branch and an equal optional scalar, and containers need identical
     * descriptors.
     */
    private fun redundantWith(
        a: DefaultsEntryResolver.EntryValue,
        b: DefaultsEntryResolver.EntryValue
    ): Boolean =
        when {
            a is DefaultsEntryResolver.EntryValue.Whole &&
                b is DefaultsEntryResolver.EntryValue.Whole ->
                valueKey(a.default.value) == valueKey(b.default.value)
            a is DefaultsEntryResolver.EntryValue.UnionBranch &&
                b is DefaultsEntryResolver.EntryValue.UnionBranch ->
                a.branch == b.branch && sameOptionalValue(a.scalarValue, b.scalarValue)
            a is DefaultsEntryResolver.EntryValue.ListContribution &&
                b is DefaultsEntryResolver.EntryValue.ListContribution ->
                sameFullDescriptor(a.descriptor, b.descriptor)
            a is DefaultsEntryResolver.EntryValue.MapContribution &&
                b is DefaultsEntryResolver.EntryValue.MapContribution ->
                sameFullDescriptor(a.descriptor, b.descriptor)
            else -> false
        }

    /**
     * Two nulls count as equal; a null against a value does not.
     */
    private fun sameOptionalValue(
        a: EffectiveValue?,
        b: EffectiveValue?
    ): Boolean =
        if (a != null && b != null) valueKey(a) == valueKey(b) else a == null && b == null

    private fun redundantWarning(
        scope: ExtensibleScope,
        prop: String,
        cand: Cand
    ): RegistryWarning {
        // The warning points at the repeated candidate rather than the first occurrence it
        // repeats.
        val anchor = anchorOf(cand)
        return RegistryWarning(
            loc = anchor.loc,
            endLoc = anchor.endLoc,
            documentName = anchor.documentName,
            message = "redundant default for property '$prop' on ${scope.kindLabel} '${scope.qname.last}': " +
                "${redundantLabel(cand)} repeats an identical contribution at the same specificity " +
                "(W-DEFAULT-REDUNDANT)",
            code = "W-DEFAULT-REDUNDANT"
        )
    }

    private fun redundantLabel(cand: Cand): String {
        val value = cand.value
        // Whole values are labelled with their rendered value through label; every other kind uses
        // the rule's key label.
        if (value is DefaultsEntryResolver.EntryValue.Whole) return label(cand, false)
        return cand.keyLabel
    }

    /**
     * Each entry kind carries its own document and span; conflict and redundancy warnings are
     * anchored there.
     */
    private fun anchorOf(cand: Cand): Anchor =
        when (val v = cand.value) {
            is DefaultsEntryResolver.EntryValue.Whole ->
                Anchor(v.default.documentName, v.default.loc, v.default.endLoc)
            is DefaultsEntryResolver.EntryValue.ListContribution ->
                Anchor(v.documentName, v.loc, v.endLoc)
            is DefaultsEntryResolver.EntryValue.MapContribution ->
                Anchor(v.documentName, v.loc, v.endLoc)
            is DefaultsEntryResolver.EntryValue.RecordPresence ->
                Anchor(v.documentName, v.loc, v.endLoc)
            is DefaultsEntryResolver.EntryValue.UnionBranch ->
                Anchor(v.documentName, v.loc, v.endLoc)
        }

    /**
     * The monotonic winner's record presence is the cell; there is
     * no poison on this plane.
     */
    private fun resolveRecordPresenceCell(cands: List<Cand>): RecordPresenceCell {
        val winner = monotonicWinner(cands)
        val v = winner.value as DefaultsEntryResolver.EntryValue.RecordPresence
        return RecordPresenceCell(
            source = v.scope,
            layer = v.displayLayer ?: winner.layer.label,
            documentName = v.documentName,
            loc = v.loc,
            endLoc = v.endLoc,
            preset = v.preset
        )
    }

    /**
     * The surviving branch names the activated branch. One surviving
     * branch gives a UnionCell, with the scalar beneath (if any)
     * contested by the same discipline as a scalar conflict. Two or
     * more surviving branches poison with "incomparable branch
     * switch", via W-DEFAULT-CONFLICT.
     */
    private fun resolveUnionCell(
        scope: ExtensibleScope,
        prop: String,
        cands: List<Cand>,
        warnings: MutableList<RegistryWarning>
    ): DefaultsCell {
        val survivors = antichainSurvivors(cands)
        // If the survivors name different branches, no single branch can win.
        val branches = survivors.map { it.unionBranch.branch }.distinct()
        if (branches.size > 1) {
            return unionPoison(scope, prop, survivors, "incomparable branch switch", warnings, namesBranch = true)
        }
        val branch = branches.first()
        // Only one branch remains at this point, so the pool holds every survivor.
        val pool = survivors.filter { it.unionBranch.branch == branch }
        // The header supplies the cell's source, location, layer and preset.
        val header = monotonicWinner(pool)
        val v = header.unionBranch
        if (v.scalarValue != null) {
            // Scalars are collected from the whole pool, not only the header, so any survivor that
            // disagrees poisons the cell.
            val scalars = pool.map { it.unionBranch.scalarValue!! }
            if (!agreeOnValue(scalars)) {
                return unionPoison(scope, prop, pool, "incomparable — neither depends on the other", warnings)
            }
        }
        return UnionCell(
            branch = branch,
            scalarValue = v.scalarValue,
            source = v.scope,
            documentName = v.documentName,
            loc = v.loc,
            endLoc = v.endLoc,
            layer = v.displayLayer ?: header.layer.label,
            preset = v.preset
        )
    }

    private fun unionBranchLabel(cand: Cand, crossContributor: Boolean, namesBranch: Boolean): String {
        val who = whoOf(cand, crossContributor)
        // With namesBranch set, the label reads as the contributor or key label, then "= branch",
        // then the rendered type name.
        return if (namesBranch) "$who = branch ${renderTypeName(cand.unionBranch.branch)}" else who
    }

    private fun unionPoison(
        scope: ExtensibleScope,
        prop: String,
        list: List<Cand>,
        detail: String,
        warnings: MutableList<RegistryWarning>,
        namesBranch: Boolean = false
    ): PoisonedCell {
        // Whether the pool spans contributors affects both the labels (contributor ids or key
        // labels) and the detail text.
        val crossContributor = isCrossContributor(list)
        val d = conflictDetail(crossContributor, detail)
        val contributors = list.map { c ->
            val v = c.unionBranch
            PoisonContributor(
                label = unionBranchLabel(c, crossContributor, namesBranch),
                documentName = v.documentName,
                loc = v.loc,
                endLoc = v.endLoc,
                value = v.scalarValue?.let(::renderValue)
            )
        }
        // A conflict always involves at least two entries, so list[1] exists; the warning is
        // anchored at the second entry.
        val anchor = anchorOf(list[1])
        warnings.add(conflictWarning(scope, prop, contributors, d, anchor))
        return PoisonedCell(propertyName = prop, contributors = contributors, detail = "($d)")
    }

    /**
     * The first of the antichain survivors: strongest applying layer,
     * strict author authority above it, and each contributor's
     * lowest-rank candidates kept.
     */
    private fun monotonicWinner(cands: List<Cand>): Cand = antichainSurvivors(cands).first()

    private fun antichainSurvivors(cands: List<Cand>): List<Cand> {
        // Candidates from layers below the top precedence are dropped entirely, however specific
        // they are.
        val topPrec = cands.maxOf { layers.precedence(it.layer) }
        val top = cands.filter { layers.precedence(it.layer) == topPrec }
        // groupBy keeps first-appearance order, so the survivors start with the earliest
        // contributor in the pool; monotonicWinner relies on this order.
        val perContributor = top.groupBy { it.contributor }
            .mapValues { (_, cs) ->
                val a = preferWritten(cs)
                val m = a.minOf { it.rank }
                a.filter { it.rank == m }
            }
        // A contributor is dropped only if some other contributor is strictly ABOVE it. If A is
        // above B, only A's candidates survive; if neither is above the other, both survive and
        // the caller sees a conflict.
        val kept = perContributor.keys.filter { c ->
            perContributor.keys.none { d -> d != c && authority.compare(d, c) == Authority.ABOVE }
        }
        // If kept contributors mix planes, only the Written candidates remain.
        return preferWrittenAcross(kept.flatMap { perContributor.getValue(it) })
    }

    private fun resolveScalarCell(
        scope: ExtensibleScope,
        prop: String,
        cands: List<Cand>,
        warnings: MutableList<RegistryWarning>
    ): DefaultsCell {
        // The same contributor repeating a value counts once. Two contributors with equal values
        // both stay, but they agree, so the cell is not poisoned.
        val kept = antichainSurvivors(cands).distinctBy { it.contributor to valueKey(it.default.value) }
        // When all values agree, the first survivor's resolved default is itself the cell.
        if (agreeOnValue(kept.map { it.default.value })) return kept.first().default
        val crossContributor = isCrossContributor(kept)
        val d = conflictDetail(crossContributor, "incomparable — neither depends on the other")
        val contributors = kept.map {
            PoisonContributor(
                label = label(it, crossContributor),
                documentName = it.default.documentName,
                loc = it.default.loc,
                endLoc = it.default.endLoc,
                value = renderValue(it.default.value)
            )
        }
        // Values disagree here, so kept has at least two entries and kept[1] exists.
        warnings.add(conflictWarning(scope, prop, contributors, d, anchorOf(kept[1])))
        return PoisonedCell(propertyName = prop, contributors = contributors, detail = "($d)")
    }

    private fun label(cand: Cand, crossContributor: Boolean): String {
        // A preset is named only for candidates outside the Written plane.
        val preset = cand.default.preset?.takeIf { cand.plane != Plane.Written }
        val who = if (crossContributor)
            // For example, contributor c on a preset plane with preset p gives "c (preset 'p')",
            // followed by " = " and the literal when the value is primitive.
            cand.contributor.id + (preset?.let { " (preset '$it')" } ?: "")
        else
            preset?.let { "preset '$it'" } ?: whoOf(cand, false)
        val v = renderValue(cand.default.value)
        return if (v != null) "$who = $v" else who
    }

    private fun whoOf(cand: Cand, crossContributor: Boolean): String =
        if (crossContributor) cand.contributor.id else cand.keyLabel

    private fun isCrossContributor(cands: List<Cand>): Boolean =
        cands.distinctBy { it.contributor }.size > 1

    private fun conflictDetail(crossContributor: Boolean, crossDetail: String): String =
        if (crossContributor) crossDetail else "defined at the same specificity"

    private fun agreeOnValue(values: List<EffectiveValue>): Boolean =
        values.map(::valueKey).distinct().size == 1

    private class Anchor(val documentName: String, val loc: Int, val endLoc: Int)

    /**
     * Labels are joined with " and ". An optional path of steps is rendered after the property
     * name, and the contributors' locations become related locations.
     */
    private fun conflictWarning(
        scope: ExtensibleScope,
        prop: String,
        contributors: List<PoisonContributor>,
        detail: String,
        anchor: Anchor,
        path: List<PoisonPathStep> = emptyList()
    ): RegistryWarning =
        RegistryWarning(
            loc = anchor.loc,
            endLoc = anchor.endLoc,
            documentName = anchor.documentName,
            message = "conflicting defaults for property '$prop'${renderPoisonPath(path)} on " +
                "${scope.kindLabel} '${scope.qname.last}': ${contributors.joinToString(" and ") { it.label }} " +
                "($detail)",
            code = "W-DEFAULT-CONFLICT",
            relatedLocations = relatedLocations(contributors)
        )

    private fun resolveListCell(
        scope: ExtensibleScope,
        prop: String,
        cands: List<Cand>,
        warnings: MutableList<RegistryWarning>
    ): ListComposedCell {
        /**
         * For each point, the label is taken from displayOrigin when one is present and otherwise
         * from the rule's key label.
         */
        val points = cands.map { c ->
            val v = c.value as DefaultsEntryResolver.EntryValue.ListContribution
            ContainerCellComposer.ContainerPoint(
                layer = c.layer,
                contributor = c.contributor,
                rank = c.rank,
                descriptor = v.descriptor,
                documentName = v.documentName,
                loc = v.loc,
                endLoc = v.endLoc,
                label = v.displayOrigin?.label ?: c.keyLabel,
                scope = v.scope,
                plane = c.plane,
                displayOrigin = v.displayOrigin,
                inheritedFrom = v.inheritedFrom,
                inheritedLevel = v.inheritedLevel
            )
        }
        /**
         * The composer is given the same layers and authority, so container cells follow the same
         * ordering rules as scalar cells.
         */
        val cell = ContainerCellComposer.resolveList(points, layers, authority)
        val poison = cell.cellPoison
        if (poison != null) warnings.add(containerWarning(scope, prop, poison))
        /**
         * No-op remove warnings can be switched off through warnNoopRemoves; lists report no sort
         * warnings here.
         */
        if (warnNoopRemoves)
            for (noop in cell.fold.noopRemoves)
                warnings += noopRemoveWarning(scope, prop, cell.origins, noop)
        return cell
    }

    private fun resolveMapCell(
        scope: ExtensibleScope,
        prop: String,
        cands: List<Cand>,
        warnings: MutableList<RegistryWarning>
    ): MapComposedCell {
        val points = cands.map { c ->
            val v = c.value as DefaultsEntryResolver.EntryValue.MapContribution
            ContainerCellComposer.ContainerPoint(
                layer = c.layer,
                contributor = c.contributor,
                rank = c.rank,
                descriptor = v.descriptor,
                documentName = v.documentName,
                loc = v.loc,
                endLoc = v.endLoc,
                label = v.displayOrigin?.label ?: c.keyLabel,
                scope = v.scope,
                plane = c.plane,
                displayOrigin = v.displayOrigin,
                inheritedFrom = v.inheritedFrom,
                inheritedLevel = v.inheritedLevel
            )
        }
        val cell = ContainerCellComposer.resolveMap(points, layers, authority)
        val cellPoison = cell.cellPoison
        if (cellPoison != null) warnings.add(containerWarning(scope, prop, cellPoison))
        // Leaf poisons carry a path into the map, which conflictWarning renders after the property
        // name.
        for (lp in cell.leafPoisons)
            warnings += containerWarning(scope, prop, lp.poison, lp.path)
        // Each order poison yields one W-COMPOSE-ORDER-CONFLICT warning.
        for (op in cell.orderPoisons)
            warnings += orderConflictWarning(prop, op)
        if (warnNoopRemoves)
            for (noop in cell.fold.noopRemoves)
                warnings += noopRemoveWarning(scope, prop, cell.origins, noop)
        // Unlike removes, no-op sorts are always reported, whatever warnNoopRemoves says.
        for (noop in cell.fold.noopSorts)
            warnings += noopSortWarning(scope, prop, cell.origins, noop)
        return cell
    }

    private fun noopSortWarning(
        scope: ExtensibleScope,
        prop: String,
        origins: List<ContainerOrigin>,
        noop: NoopSort
    ): RegistryWarning {
        // sorterIndex indexes the cell's origins list, which gives the location and layer of the
        // sort that matched nothing.
        val sorter = origins[noop.sorterIndex]
        // The key is named only when it is primitive; otherwise the message omits it.
        val keyLabel = renderValue(noop.key)?.let { " $it" } ?: ""
        return RegistryWarning(
            loc = sorter.loc,
            endLoc = sorter.endLoc,
            documentName = sorter.documentName,
            message = "'sort'$keyLabel in property '$prop' on ${scope.kindLabel} '${scope.qname.last}' " +
                "(${sorter.documentName}, ${sorter.layer}) matches no contributed key " +
                "(W-COMPOSE-NOOP-SORT)",
            code = "W-COMPOSE-NOOP-SORT"
        )
    }

    private fun orderConflictWarning(prop: String, poison: MapOrderPoison): RegistryWarning =
        RegistryWarning(
            loc = poison.anchorLoc,
            endLoc = poison.anchorEndLoc,
            documentName = poison.anchorDocumentName,
            message = renderMapOrderConflict(prop, poison),
            code = "W-COMPOSE-ORDER-CONFLICT",
            relatedLocations = relatedLocations(poison.cycle.map { it.contributor }.distinct())
        )

    private fun noopRemoveWarning(
        scope: ExtensibleScope,
        prop: String,
        origins: List<ContainerOrigin>,
        noop: NoopRemove
    ): RegistryWarning {
        // removerIndex indexes the cell's origins list in the same way as sorterIndex does for
        // sorts.
        val remover = origins[noop.removerIndex]
        val targetLabel = renderValue(noop.target)?.let { " $it" } ?: ""
        return RegistryWarning(
            loc = remover.loc,
            endLoc = remover.endLoc,
            documentName = remover.documentName,
            message = "'remove'$targetLabel in property '$prop' on ${scope.kindLabel} '${scope.qname.last}' " +
                "(${remover.documentName}, ${remover.layer}) matches nothing below it " +
                "(W-COMPOSE-NOOP-REMOVE)",
            code = "W-COMPOSE-NOOP-REMOVE"
        )
    }

    /**
     * Turns a container poison into the same W-DEFAULT-CONFLICT warning as scalar conflicts,
     * anchored where the composer chose.
     */
    private fun containerWarning(
        scope: ExtensibleScope,
        prop: String,
        poison: ContainerPoison,
        path: List<PoisonPathStep> = emptyList()
    ): RegistryWarning =
        conflictWarning(
            scope, prop, poison.contributors, poison.detail,
            Anchor(poison.anchorDocumentName, poison.anchorLoc, poison.anchorEndLoc), path
        )

    private companion object {
        /** Rank penalty per step of suffix distance. */
        const val PATH_DEMOTION = 100

        /** Only the written candidates. */
        fun writtenOnly(cands: List<Cand>): List<Cand> =
            if (cands.all { it.plane == Plane.Written }) cands
            else cands.filter { it.plane == Plane.Written }

        // Keeps only the lowest-ordinal plane, and only when planes are mixed. An empty list or a
        // single-plane list is returned unchanged.
        fun preferWritten(cands: List<Cand>): List<Cand> {
            val first = cands.firstOrNull() ?: return cands
            if (cands.all { it.plane == first.plane }) return cands
            val best = cands.minOf { it.plane.ordinal }
            return cands.filter { it.plane.ordinal == best }
        }

        // Unlike preferWritten, this singles out Written by name rather than by lowest ordinal. A
        // pool with no Written candidate is left untouched.
        fun preferWrittenAcross(cands: List<Cand>): List<Cand> {
            if (cands.all { it.plane == Plane.Written }) return cands
            if (cands.none { it.plane == Plane.Written }) return cands
            return cands.filter { it.plane == Plane.Written }
        }

        // The first candidate on the best (lowest-ordinal) plane.
        fun writtenOrFirst(cands: List<Cand>): Cand {
            // Throws on an empty list. resolveCell only passes non-empty pools.
            val best = cands.minOf { it.plane.ordinal }
            return cands.first { it.plane.ordinal == best }
        }

        // Returns null for non-primitive values, so callers leave out the "= value" part.
        fun renderValue(v: EffectiveValue): String? =
            (v as? EffectivePrimitive)?.let { renderPrimitiveLiteral(it.value) }
    }

    /**
     * One suffix that has candidates: its distance from the path drives demotion, and the suffix
     * itself keys the shared-cell cache.
     */
    private class SuffixCands(
        val distance: Int,
        val suffix: ActivationPath,
        val props: Map<String, List<Cand>>
    )
}
