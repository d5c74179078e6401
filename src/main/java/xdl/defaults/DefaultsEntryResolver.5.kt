package xdl.defaults

import xdl.data.ast.AnonymousBlock
import xdl.data.ast.PropertyAssignment
import xdl.eval.ActivationPath
import xdl.eval.DefaultsEnvironment
import xdl.eval.DiagnosticData
import xdl.eval.DidYouMean
import xdl.eval.EffectiveProperty
import xdl.eval.EffectiveRecord
import xdl.eval.EvalError
import xdl.eval.PresetResolution
import xdl.eval.PresetResolver
import xdl.eval.ResolvedExtension
import xdl.eval.ResolvedProperty
import xdl.eval.ResolvedRecord
import xdl.eval.ResolvedType
import xdl.eval.SchemaRegistry
import xdl.eval.getDeclaredProperties

class DefaultsEntryResolver(
    private val registry: SchemaRegistry,
    private val layer: String,
    private val presetResolver: PresetResolver
) {

    /**
     * Offer a union-branch record literal as a leaf contribution, walk its body against the
     * branch's declared properties and show it as an effective record.
     */
    private fun contributeUnionBranch(
        ctx: WalkContext,
        pa: PropertyAssignment,
        rp: ResolvedProperty,
        targets: List<CellTarget>,
        out: MutableList<EffectiveProperty>,
        branch: ResolvedRecord,
        properties: List<PropertyAssignment>,
        beforeIt: Int, afterIt: Int,
        closeBrace: Int, openBrace: Int,
    ) {
        // The branch literal itself is recorded as a leaf at the current targets before its body
        // is walked.
        ctx.contributions += LeafContribution(
            targets, rp.name,
            EntryValue.UnionBranch(branch, null, ctx.doc, pa.loc, pa.endLoc, ctx.ruleKey)
        )
        // The body's targets are stepped into rp.name with the branch as their scope.
        val updated = walkBody(ctx, properties, getDeclaredProperties(branch), stepTargets(targets, rp.name, branch), null)
        val node = EffectiveRecord(updated, emptyList(), branch, beforeIt, afterIt, closeBrace, openBrace)
        out.add(displayProperty(rp, node, pa))
    }

    /** A name at a value position with no slot: an extension activation, else an error. */
    private fun handleUnknown(
        ctx: WalkContext, pa: PropertyAssignment, targets: List<CellTarget>, allDeclared: List<ResolvedProperty>,
        typeLabel: String?
    ) {
        val name = pa.name.name
        // A rule body block named like an extension activates the extensions keyed by
        // that block name.
        val exts = registry.findExtensionsByBlockName(name)
        if (exts.isNotEmpty()) {
            activateExtensionInRule(ctx, pa, exts, targets)
            return
        }
        // Otherwise the name may activate a preset as an extension. `Found` carries the
        // target extension and the environment whose layer is inherited.
        when (val resolved = presetResolver.resolveActivation(name, DefaultsEnvironment.EMPTY)) {
            // No preset: fall through to the diagnostics below.
            null -> {}
            // Activate the preset's extension, then inherit its referenced layer.
            is PresetResolution.Found -> {
                // A Found result is treated as an extension target. Any other target type makes
                // this cast throw.
                val ext = resolved.target as ResolvedExtension
                activateExtensionInRule(ctx, pa, listOf(ext), targets)
                inheritReferencedLayer(ctx, resolved.environment, ext, targets)
                return
            }
            // Targets a scope of another kind — named in the message.
            is PresetResolution.WrongKind -> {
                ctx.errors += EvalError(
                    pa.name.loc, ctx.doc,
                    "preset '$name' targets ${resolved.kindLabel} '${resolved.scopeName}' — not usable as an extension activation",
                    pa.name.endLoc,
                )
                return
            }
            // A poisoned preset — its detail is named in the message.
            is PresetResolution.Poisoned -> {
                ctx.errors += EvalError(
                    pa.name.loc, ctx.doc,
                    "preset '$name' is poisoned: ${resolved.detail}",
                    pa.name.endLoc,
                )
                return
            }
        }

        // The preset resolver may explain why the name is unavailable.
        val reason = presetResolver.unavailableReason(name)
        if (reason != null) {
            ctx.errors += EvalError(pa.name.loc, ctx.doc, reason, pa.name.endLoc)
            return
        }

        // Without a top-level label, the registry phrases the message and suggestions
        // against the head target's scope.
        if (typeLabel == null) {
            // The head target's scope must be a ResolvedType, and targets must be non-empty, or
            // this line throws.
            val scope = targets.first().scope as ResolvedType
            val suggestions = registry.unknownPropertySuggestions(name, scope)
            ctx.errors += EvalError(
                pa.name.loc, ctx.doc, registry.unknownPropertyMessage(name, scope),
                pa.name.endLoc,
                diagnosticId = if (suggestions.isNotEmpty()) "C-DID-YOU-MEAN" else null,
                suggestions = if (suggestions.isNotEmpty()) DiagnosticData.Suggestions(suggestions) else null,
            )
            return
        }

        // Under a top-level label, suggest from the declared property names.
        val nearby = allDeclared.map { it.name }
        // The candidates are sorted alphabetically, so the input to suggestNames does not depend
        // on declaration order.
        val suggestions = DidYouMean.suggestNames(name, nearby.sorted())
        ctx.errors += EvalError(
            pa.name.loc,
            ctx.doc,
            "property '${name}' is not declared on " +
                "${typeLabel}${DidYouMean.formatSuffix(suggestions) ?: ""}",
            pa.name.endLoc,
            diagnosticId = if (suggestions.isNotEmpty()) "C-DID-YOU-MEAN" else null,
            suggestions = if (suggestions.isNotEmpty()) DiagnosticData.Suggestions(suggestions) else null,
        )
    }

    /**
     * Activate the extensions keyed by a rule's `{ ... }` block. Every extension applicable
     * to at least one target carrier records an activation at each of its stepped targets
     * and walks the block against its root properties. When none applies, the first
     * applicability error of the first extension is reported.
     */
    private fun activateExtensionInRule(
        ctx: WalkContext, pa: PropertyAssignment, exts: List<ResolvedExtension>, targets: List<CellTarget>
    ) {
        val carriers = targets.map { it.scope }.distinct()
        // An extension is kept if it applies to at least one distinct carrier. Which targets it
        // actually reaches is narrowed again per target in applicableTargets.
        val applicableExts = exts.filter { ext -> carriers.any { registry.extensionApplicabilityError(ext, it) == null } }
        if (applicableExts.isEmpty()) {
            // exts is never empty here, because both callers pass a non-empty list. If carriers is
            // empty, no extension can apply and the generic message is used.
            val first = exts.first()
            val reason = carriers.firstNotNullOfOrNull { registry.extensionApplicabilityError(first, it) }
                ?: "extension '${pa.name.name}' is not applicable here"
            ctx.errors += EvalError(pa.name.loc, ctx.doc, reason, pa.name.endLoc)
            return
        }
        // Applicability is checked before the value's shape, so an inapplicable extension reports
        // that error rather than the missing block.
        val block = pa.value as? AnonymousBlock ?: run {
            ctx.errors += EvalError(
                pa.value.loc, ctx.doc,
                "extension '${pa.name.name}' must be activated with a '{ ... }' block",
                pa.value.endLoc
            )
            return
        }
        for (ext in applicableExts) {
            val extTargets = stepTargets(applicableTargets(targets, ext), ext.blockName, ext)
            for (t in extTargets) {
                // One activation is recorded per stepped target, stamped with this resolver's
                // layer, before the block body is walked.
                ctx.activations += ExtActivation(t.path, ctx.doc, pa.name.loc, pa.name.endLoc, layer)
            }
            walkBody(ctx, block.properties, ext.rootProperties, extTargets, null)
        }
    }

    /** The targets, one per distinct path, whose scope [ext] applies to. */
    private fun applicableTargets(targets: List<CellTarget>, ext: ResolvedExtension): List<CellTarget> =
        targets
            .distinctBy { it.path }
            .filter { registry.extensionApplicabilityError(ext, it.scope) == null }

    /**
     * Inherit a referenced preset's [layer] under the extension's stepped targets,
     * re-rooting each of its paths beneath them via [inheritLayer].
     */
    private fun inheritReferencedLayer(
        ctx: WalkContext, layer: DefaultsEnvironment, ext: ResolvedExtension, targets: List<CellTarget>
    ) {
        if (layer.isEmpty()) return
        val extTargets = stepTargets(applicableTargets(targets, ext), ext.blockName, ext)
        if (extTargets.isEmpty()) return
        // An empty result from stepTargets means there is nothing to reroot beneath, so the early
        // return above skips this call.
        inheritLayer(ctx, layer, Plane.Referenced) { rerootUnder(it, ext, extTargets) }
    }

    /**
     * Inherit [layer]'s applied presets, activations and cells onto every path [reroot]
     * maps each of its paths to, on the given [plane].
     */
    private inline fun inheritLayer(
        ctx: WalkContext, layer: DefaultsEnvironment, plane: Plane,
        reroot: (ActivationPath) -> List<ActivationPath>
    ) {
        if (layer.isEmpty()) return
        for ((path, node) in layer.nodes()) {
            // Nodes with nothing to inherit are skipped.
            if (node.cells.isEmpty() && node.activationOrigins.isEmpty() && node.appliedPresets.isEmpty()) continue
            // A node may be rerooted to several paths, and each path receives its own marks,
            // activations and cells.
            for (newPath in reroot(path)) {
                // Each inherited cell is owned by a single target at the new path.
                val owner = listOf(CellTarget(newPath))
                // Marks inherited on the refined plane count one level deeper.
                val inherited = if (plane == Plane.Refined) 1 else 0
                for ((name, a) in node.appliedPresets) {
                    ctx.appliedMarks += AppliedMark(newPath, name, a.by, a.depth + inherited)
                }
                for (act in node.activationOrigins) {
                    ctx.activations += ExtActivation(newPath, act.documentName, act.loc, act.endLoc, act.layer)
                }
                for ((name, cell) in node.cells) {
                    inheritCell(ctx, owner, name, cell, plane)
                }
            }
        }
    }

    /**
     * depth defaults to 0 for a mark that is not inherited.
     */
    class AppliedMark(val path: ActivationPath, val name: String, val by: String?, val depth: Int = 0)
}
