package xdl.defaults

import xdl.data.ast.NamedBlock
import xdl.data.ast.PropertyAssignment
import xdl.data.ast.QualifiedName
import xdl.data.ast.headText
import xdl.eval.ActivationPath
import xdl.eval.BodyEvaluator
import xdl.eval.ContainerContribution
import xdl.eval.EffectiveContainerContribution
import xdl.eval.EffectiveDefaultsEntry
import xdl.eval.EffectiveProperty
import xdl.eval.EvalError
import xdl.eval.Evaluator
import xdl.eval.PresetResolver
import xdl.eval.ResolvedDefault
import xdl.eval.ResolvedList
import xdl.eval.ResolvedMap
import xdl.eval.ResolvedProperty
import xdl.eval.ResolvedRecord
import xdl.eval.ResolvedTrait
import xdl.eval.ResolvedUnion
import xdl.eval.SchemaRegistry
import xdl.eval.containsDefaultRule
import xdl.eval.renderScopeLabel
import xdl.eval.renderTypeName

/**
 * Resolves defaults-rule and preset heads against the schema registry, and walks rule bodies into
 * contributions tagged with this resolver's layer.
 */
class DefaultsEntryResolver(
    private val registry: SchemaRegistry,
    private val layer: String,
    private val presetResolver: PresetResolver,
) {
    /** A preset applied at [path] under [name]; [by] names what applied it and [depth] its depth. */
    class AppliedMark(
        val path: ActivationPath,
        val name: String,
        val by: String?,
        val depth: Int = 0,
    )

    companion object

    /** [resolved] plus every trait named by a head component after [index] that resolves to exactly one trait. */
    private fun namedBesides(
        head: List<QualifiedName>,
        index: Int,
        resolved: List<ResolvedTrait>,
    ): List<ResolvedTrait> =
        resolved + head.subList(index + 1, head.size).mapNotNull(::soleTrait)

    /**
     * A qualified component is resolved directly. A simple name counts only when exactly one trait
     * has it and no record shares it.
     */
    private fun soleTrait(component: QualifiedName): ResolvedTrait? =
        if (component.isQualified) registry.resolveTrait(qnameOf(component)) else soleTraitNamed(component.text)

    /** The only trait with this simple name, provided no record shares the name. */
    private fun soleTraitNamed(name: String): ResolvedTrait? =
        registry.traitsWithSimpleName(name).singleOrNull()?.takeIf { registry.recordsWithSimpleName(name).isEmpty() }

    fun resolvePresetHead(
        doc: String,
        head: List<QualifiedName>,
        errors: MutableList<EvalError>,
    ): HeadResolution? {
        // A multi-component head is an intersection and is rejected before any name lookup.
        if (head.size > 1) {
            errors.add(
                EvalError(
                    head.first().loc,
                    doc,
                    "a preset head must be a single root, extension, or record name; '" + headText(head) +
                        "' is a trait intersection",
                    head.last().endLoc,
                ),
            )
            return null
        }
        val name = head[0]
        if (name.isQualified) {
            return resolveAbsolutePresetHead(doc, name, errors)
        }
        val matches = matchesFor(name.text)
        val concrete = matches.filterNot { it is Match.Trt }
        // The order of these branches matters: a quotation-only trait is reported as a trait
        // before the known-head table is tried, and an all-trait match set is rejected before the
        // size check.
        return when {
            matches.isEmpty() && namesQuotationOnlyTrait(name.text) -> {
                errors.add(traitPresetHeadError(doc, name))
                null
            }
            matches.isEmpty() -> headFromTable(doc, name, registry.knownConcreteRuleHeadNames(), errors)
            concrete.isEmpty() -> {
                errors.add(traitPresetHeadError(doc, name))
                null
            }
            // Reached only when concrete is non-empty, so the single match is concrete.
            matches.size == 1 -> headResolutionFor(concrete.first())
            else -> {
                // This covers several concrete matches and also one concrete match alongside
                // traits; both full and concrete candidate lists go into the message.
                errors.add(ambiguous(doc, name, matches.map { matchQName(it) }, concrete.map { matchQName(it) }))
                null
            }
        }
    }

    private fun resolveAbsolutePresetHead(
        doc: String,
        head: QualifiedName,
        errors: MutableList<EvalError>,
    ): HeadResolution? {
        val qname = qnameOf(head)
        // Only failures reach errors.add; a concrete match returns from inside the when, so
        // nothing is added for it.
        errors.add(
            when (val match = absoluteMatch(qname)) {
                null -> unknownAbsolute(doc, head, qname, concreteQNames())
                is Match.Trt -> traitPresetHeadError(doc, head)
                else -> return headResolutionFor(match)
            },
        )
        return null
    }

    private fun traitPresetHeadError(doc: String, head: QualifiedName): EvalError =
        EvalError(
            head.loc,
            doc,
            "a preset head must name a root, extension, or record; '" + head.text + "' is a trait",
            head.endLoc,
        )

    fun firstConcreteMatchLabel(name: String): String? {
        // Traits are skipped, so the label describes the first concrete match, or is null when
        // every match is a trait or there is none.
        val m = matchesFor(name).firstOrNull { it !is Match.Trt } ?: return null
        return when (m) {
            is Match.Root -> "root block name '" + m.t.blockName + "'"
            is Match.Ext -> "extension block name '" + m.e.blockName + "'"
            is Match.Rec -> "record '" + m.r.qname.last + "'"
            is Match.Trt -> error("unreachable: filtered above")
        }
    }

    /**
     * A twin of [ctx] sharing its outputs but collecting errors into a list nobody reads;
     * created once and cached on both contexts.
     */
    private fun silentTwin(ctx: WalkContext): WalkContext =
        ctx.silent ?: WalkContext(
            ctx.doc,
            ctx.ruleKey,
            Evaluator.bodyEvaluator(registry, presetResolver),
            ArrayList(),
            ctx.contributions,
            ctx.activations,
            ctx.inheritedPoisons,
            ctx.appliedMarks,
        ).also {
            // The twin is its own silent twin, so silencing it again returns the same context and
            // never builds a third one.
            it.silent = it
            // Caching on the original means later calls reuse this twin, and any errors it has
            // collected stay unread.
            ctx.silent = it
        }

    private fun buildEntry(
        doc: String,
        rule: NamedBlock,
        resolved: HeadResolution,
        bodyEval: BodyEvaluator,
        errors: MutableList<EvalError>,
    ): ResolvedRule {
        // Each rule starts with empty contribution, activation, poison and mark lists, so rules
        // never share collected output.
        val ctx = WalkContext(doc, resolved.key, bodyEval, errors, ArrayList(), ArrayList(), ArrayList(), ArrayList())
        // One top-level target per fan-out root, so a body assignment contributes to every root at
        // once.
        val topTargets = resolved.fanOut.map { CellTarget(ActivationPath.of(it)) }

        val effProps = walkBody(ctx, rule.properties, resolved.validProps, topTargets, resolved.declaringLabel)
        resolved.inheritedLayer?.let { inh ->
            // Replay every non-empty node of the inherited layer onto the refined plane.
            val plane = Plane.Refined
            if (!inh.isEmpty()) {
                for ((path, node) in inh.nodes()) {
                    // Nodes with no cells, activations or presets would replay nothing, so they
                    // are skipped.
                    if (node.cells.isEmpty() && node.activationOrigins.isEmpty() && node.appliedPresets.isEmpty()) {
                        continue
                    }
                    for (newPath in listOf(path)) {
                        val targets = listOf(CellTarget(newPath))
                        // Presets replayed onto the refined plane sit one level deeper than where
                        // they were applied; a mark at depth 0 is recorded at depth 1.
                        val deeper = if (plane == Plane.Refined) 1 else 0
                        for ((name, a) in node.appliedPresets) {
                            ctx.appliedMarks.add(AppliedMark(newPath, name, a.by, a.depth + deeper))
                        }
                        for (act in node.activationOrigins) {
                            ctx.activations.add(
                                ExtActivation(
                                    newPath,
                                    act.documentName,
                                    act.loc,
                                    act.endLoc,
                                    act.layer,
                                ),
                            )
                        }
                        for ((name, cell) in node.cells.entries) {
                            inheritCell(ctx, targets, name, cell, plane)
                        }
                    }
                }
            }
        }
        val key = resolved.key
        // The entry records only the first fan-out root, or null when fanOut is empty. The full
        // fan-out list travels alongside it.
        return ResolvedRule(
            rule,
            EffectiveDefaultsEntry(
                key,
                resolved.fanOut.firstOrNull(),
                rule.head,
                effProps,
                rule.loc,
                rule.endLoc,
                rule.docComment?.text,
            ),
            resolved.fanOut,
            resolved.rank,
            renderScopeLabel(resolved.key),
            ctx.contributions,
            ctx.activations,
            ctx.inheritedPoisons,
            ctx.appliedMarks,
        )
    }

    private fun walkBody(
        ctx: WalkContext,
        assignments: List<PropertyAssignment>,
        validProps: List<ResolvedProperty>,
        targets: List<CellTarget>,
        topLevelLabel: String,
    ): List<EffectiveProperty> {
        // If two properties share a name, the later one wins the lookup.
        val byName = validProps.associateBy { it.name }
        val effProps = ArrayList<EffectiveProperty>()
        for (assignment in assignments) {
            val rp = byName[assignment.name.name]
            if (rp == null) {
                handleUnknown(ctx, assignment, targets, validProps, topLevelLabel)
                continue
            }
            // Such a property gets no display entry and no contribution, only the error.
            if (containsDefaultRule(rp.type)) {
                ctx.errors.add(
                    EvalError(
                        assignment.name.loc,
                        ctx.doc,
                        "a defaults rule may not assign '" + renderTypeName(rp.type) + "'-typed property '" +
                            rp.name + "' (no defaults-about-defaults)",
                        assignment.name.endLoc,
                    ),
                )
                continue
            }
            dispatchKnownProperty(ctx, assignment, rp, targets, effProps)
        }
        return effProps
    }

    private fun dispatchKnownProperty(
        ctx: WalkContext,
        assignment: PropertyAssignment,
        rp: ResolvedProperty,
        targets: List<CellTarget>,
        effProps: MutableList<EffectiveProperty>,
    ) {
        when (val type = rp.type) {
            is ResolvedList -> {
                // A null descriptor skips both the display property and the contribution for this
                // assignment.
                val descriptor = ctx.bodyEval.extractListDescriptor(assignment.value, type) ?: return
                val display = EffectiveContainerContribution(
                    ContainerContribution.OfList(descriptor, type),
                    assignment.value.loc,
                    assignment.value.endLoc,
                )
                // The display entry uses the value's span, while the contribution uses the whole
                // assignment's span.
                effProps.add(displayProperty(rp, display, assignment))
                ctx.contributions.add(
                    LeafContribution(
                        targets,
                        rp.name,
                        EntryValue.ListContribution(descriptor, ctx.doc, assignment.loc, assignment.endLoc, ctx.ruleKey),
                    ),
                )
            }
            is ResolvedMap -> {
                val descriptor = ctx.bodyEval.extractMapDescriptor(assignment.value, type) ?: return
                val display = EffectiveContainerContribution(
                    ContainerContribution.OfMap(descriptor, type),
                    assignment.value.loc,
                    assignment.value.endLoc,
                )
                effProps.add(displayProperty(rp, display, assignment))
                ctx.contributions.add(
                    LeafContribution(
                        targets,
                        rp.name,
                        EntryValue.MapContribution(descriptor, ctx.doc, assignment.loc, assignment.endLoc, ctx.ruleKey),
                    ),
                )
            }
            is ResolvedRecord -> handleRecordProperty(ctx, assignment, rp, type, targets, effProps)
            is ResolvedUnion -> handleUnionProperty(ctx, assignment, rp, type, targets, effProps)
            else -> {
                // A failed standalone evaluation drops the assignment, just as a null descriptor
                // does for lists and maps.
                val value = ctx.bodyEval.evaluateStandalone(assignment.value, type) ?: return
                effProps.add(displayProperty(rp, value, assignment))
                ctx.contributions.add(
                    LeafContribution(
                        targets,
                        rp.name,
                        EntryValue.Whole(
                            ResolvedDefault(value, ctx.ruleKey, ctx.doc, assignment.loc, assignment.endLoc, layer),
                        ),
                    ),
                )
            }
        }
    }
}
