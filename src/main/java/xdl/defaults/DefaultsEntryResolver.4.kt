package xdl.defaults

import xdl.data.ast.AnonymousBlock
import xdl.data.ast.NamedBlock
import xdl.data.ast.PropertyAssignment
import xdl.eval.ActivationPath
import xdl.eval.DefaultsEnvironment
import xdl.eval.EffectiveProperty
import xdl.eval.EffectiveRecord
import xdl.eval.EvalError
import xdl.eval.ExtensibleScope
import xdl.eval.PresetResolution
import xdl.eval.PresetResolver
import xdl.eval.ResolvedProperty
import xdl.eval.ResolvedRecord
import xdl.eval.ResolvedUnion
import xdl.eval.SchemaRegistry
import xdl.eval.Step
import xdl.eval.getDeclaredProperties
import xdl.eval.recordBranchNamed

/**
 * Resolves the contributions of `defaults` entries to declared positions, walking each entry's body
 * against the schema and evaluating its values with the body evaluator.
 *
 * Evaluation problems are collected as diagnostics on the walk context rather than aborting the walk.
 */
class DefaultsEntryResolver(
    private val registry: SchemaRegistry,
    private val presetResolver: PresetResolver,
) {
    // A preset applied at a path, with who applied it and how deep the application lies.
    class AppliedMark(
        val path: ActivationPath,
        val name: String,
        val by: String?,
        val depth: Int = 0,
    )

    companion object

    // A named block that resolved to a preset of an accepted record type, together with the
    // environment the preset was resolved in.
    private class ValueReference(
        val scope: ResolvedRecord,
        val layer: DefaultsEnvironment,
    )

    // ── Body walk ───────────────────────────────────────────────────────────

    // A record-typed property: an anonymous block is walked into the record's scope, a named block that
    // references a preset of this record type is contributed as a reference, anything else is only evaluated.
    private fun handleRecordProperty(
        ctx: WalkContext, assignment: PropertyAssignment, rp: ResolvedProperty, type: ResolvedRecord,
        targets: List<CellTarget>, effProps: MutableList<EffectiveProperty>,
    ) {
        when (val value = assignment.value) {
            // A structural record entry (`rec: { … }`): it writes a presence marker for the field itself,
            // then walks its children into the record's scope.
            is AnonymousBlock -> {
                // The presence marker is written before the children are walked, so the field
                // counts as present even when the block is empty.
                ctx.contributions.add(LeafContribution(
                    targets, rp.name, EntryValue.RecordPresence(ctx.doc, assignment.loc, assignment.endLoc, ctx.ruleKey)))
                val childProps = walkBody(ctx, value.properties, getDeclaredProperties(type),
                    stepTargets(targets, rp.name, type), topLevelLabel = null)
                // Rule indices of -1 mark a record built from an entry body rather than from a
                // rule entry.
                val record = EffectiveRecord(childProps, emptyList(), type,
                    ruleIndex = -1, ruleEntryIndex = -1, loc = value.loc, endLoc = value.endLoc)
                effProps.add(displayProperty(rp, record, assignment))
            }
            is NamedBlock -> {
                // Identity comparison: only the very same resolved record instance is accepted,
                // not a structurally equal one.
                val reference = valueReference(value) { it === type }
                if (reference == null) {
                    // Not a reference to a preset of this record type: evaluate it for its diagnostics only.
                    ctx.bodyEval.evaluateStandalone(value, type)
                    return
                }
                // If evaluation yields nothing, the entry contributes nothing at all: no presence
                // marker, no display property, no inherited cells.
                val evaluated = ctx.bodyEval.evaluateStandalone(value, type) ?: return
                effProps.add(displayProperty(rp, evaluated, assignment))
                ctx.contributions.add(LeafContribution(targets, rp.name,
                    EntryValue.RecordPresence(ctx.doc, assignment.loc, assignment.endLoc, ctx.ruleKey)))
                contributeReference(ctx, reference, value, rp.name, targets)
            }
            else -> {
                // A scalar value for a record field: evaluated for its diagnostics, no contributions.
                ctx.bodyEval.evaluateStandalone(value, type)
            }
        }
    }

    private fun valueReference(
        value: NamedBlock,
        accepts: (ResolvedRecord) -> Boolean,
    ): ValueReference? {
        // Only a block with a simple name can reference a preset; anything else is treated as a
        // plain value.
        val name = value.simpleName?.name ?: return null
        // The name is resolved against an empty environment, so whether it counts as a reference
        // never depends on the layer the walk is currently in.
        val resolution = presetResolver.resolveValue(name, DefaultsEnvironment.EMPTY)
        if (resolution !is PresetResolution.Found) return null
        val scope = resolution.target as? ResolvedRecord ?: return null
        if (!accepts(scope)) return null
        return ValueReference(scope, resolution.environment)
    }

    /**
     * Walk a reference's body silently inside its record scope, then inherit the referenced layer's
     * applied presets, activations and cells, re-rooted under the entry's coordinate, on the referenced plane.
     */
    private fun contributeReference(
        ctx: WalkContext, reference: ValueReference, value: NamedBlock,
        propName: String, targets: List<CellTarget>,
    ) {
        val scope = reference.scope
        val childTargets = stepTargets(targets, propName, scope)
        // The caller has already evaluated this body with diagnostics, so this walk uses a silent
        // context to avoid reporting them a second time.
        walkBody(silentTwin(ctx), value.properties, getDeclaredProperties(scope), childTargets, topLevelLabel = null)
        val layer = reference.layer
        val plane = Plane.Referenced
        if (!layer.isEmpty()) {
            for ((path, node) in layer.nodes()) {
                // Nodes carrying no cells, activations or applied presets have nothing to inherit
                // and are skipped.
                if (node.cells.isEmpty() && node.activationOrigins.isEmpty() && node.appliedPresets.isEmpty()) {
                    continue
                }
                // A path headed at the referenced scope is copied once per child target; with two
                // targets, one node yields two inherited paths.
                for (newPath in rerootUnder(path, scope, childTargets)) {
                    val cellTargets = listOf(CellTarget(newPath))
                    // Marks inherited on the refined plane would lie one level deeper than in
                    // their source layer; on the referenced plane the source depth is kept
                    // unchanged.
                    val deeper = if (plane == Plane.Refined) 1 else 0
                    for ((name, applied) in node.appliedPresets) {
                        ctx.appliedMarks.add(AppliedMark(newPath, name, applied.by, applied.depth + deeper))
                    }
                    for (origin in node.activationOrigins) {
                        ctx.activations.add(ExtActivation(newPath, origin.documentName, origin.loc,
                            origin.endLoc, origin.layer))
                    }
                    for ((name, cell) in node.cells) {
                        inheritCell(ctx, cellTargets, name, cell, plane)
                    }
                }
            }
        }
    }

    private fun stepTargets(
        targets: List<CellTarget>, name: String, scope: ExtensibleScope,
    ): List<CellTarget> {
        val step = Step(name, scope)
        // Each target is extended by one step, e.g. targets [a, b] with name "x" become [a.x,
        // b.x].
        return targets.map { CellTarget(it.path.plus(step)) }
    }

    // A path headed at the referenced scope is re-rooted under every child target; any other path is kept.
    private fun rerootUnder(
        path: ActivationPath, head: ExtensibleScope, childTargets: List<CellTarget>,
    ): List<ActivationPath> =
        if (path.head != head) listOf(path)
        else childTargets.map { it.path.plus(path.steps) }

    // ── Union-property dispatch ─────────────────────────────────────────────

    private fun handleUnionProperty(
        ctx: WalkContext, assignment: PropertyAssignment, rp: ResolvedProperty, type: ResolvedUnion,
        targets: List<CellTarget>, effProps: MutableList<EffectiveProperty>,
    ) {
        when (val value = assignment.value) {
            is NamedBlock -> {
                // A block named by one of the union's record branches contributes that branch; otherwise
                // it may reference a preset whose record is one of the union's branches.
                val head = value.soleName
                val branch = if (head != null) recordBranchNamed(type, head) else null
                if (branch != null && head != null) {
                    contributeUnionBranch(ctx, assignment, rp, targets, effProps, branch, value.properties,
                        relStart = head.last.loc, relEnd = head.last.endLoc, presenceLoc = value.loc, endLoc = value.endLoc)
                    return
                }
                // As for record properties, a branch must be the identical resolved record, not
                // merely an equal one.
                val reference = valueReference(value) { s -> type.branches.any { it === s } }
                if (reference == null) {
                    ctx.bodyEval.evaluateStandalone(value, type)
                    return
                }
                val evaluated = ctx.bodyEval.evaluateStandalone(value, type) ?: return
                effProps.add(displayProperty(rp, evaluated, assignment))
                // A referenced preset's branch is recorded on the referenced plane, unlike a
                // scalar value's branch.
                ctx.contributions.add(LeafContribution(targets, rp.name,
                    EntryValue.UnionBranch(reference.scope, null, ctx.doc,
                        assignment.loc, assignment.endLoc, ctx.ruleKey), Plane.Referenced))
                contributeReference(ctx, reference, value, rp.name, targets)
            }
            is AnonymousBlock -> {
                // An anonymous record literal selects its branch by its property keys.
                val keys = value.properties.map { it.name.name }.toSet()
                // Duplicate keys have already collapsed in the set, so they do not affect branch
                // selection.
                val branch = registry.selectUniqueBestRecordBranch(type, keys)
                if (branch != null) {
                    contributeUnionBranch(ctx, assignment, rp, targets, effProps, branch, value.properties,
                        relStart = -1, relEnd = -1, presenceLoc = value.loc, endLoc = value.endLoc)
                } else {
                    // No unique branch: several accepting record branches are ambiguous, none is a mismatch.
                    val accepting = type.branches.filterIsInstance<ResolvedRecord>()
                        .filter { registry.recordBranchAcceptsKeys(keys, it) }
                    // Fewer than two accepting branches is reported as a structural mismatch
                    // rather than as an ambiguity.
                    if (accepting.size >= 2) {
                        ctx.errors.add(EvalError(value.loc, ctx.doc,
                            "ambiguous union record-branch default; properties {${keys.sorted().joinToString(", ")}} " +
                            "match branches [${accepting.joinToString(", ") { it.name }}] " +
                            "— name the branch: '${rp.name} <Branch> { … }'", value.endLoc))
                    } else {
                        ctx.errors.add(EvalError(value.loc, ctx.doc,
                            "no record branch of union " +
                            "[${type.branches.joinToString(", ") { it.toString() }}] " +
                            "structurally matches {${keys.sorted().joinToString(", ")}}", value.endLoc))
                    }
                }
            }
            else -> {
                // A scalar value: its evaluated type is recorded as the selected branch.
                val evaluated = ctx.bodyEval.evaluateStandalone(value, type) ?: return
                // A scalar contributes only the branch given by its evaluated type; it has no
                // nested cells to walk.
                effProps.add(displayProperty(rp, evaluated, assignment))
                ctx.contributions.add(LeafContribution(targets, rp.name,
                    EntryValue.UnionBranch(evaluated.type, evaluated, ctx.doc,
                        assignment.loc, assignment.endLoc, ctx.ruleKey)))
            }
        }
    }

}
