package xdl.defaults

import xdl.data.ast.PropertyAssignment
import xdl.data.ast.QualifiedName
import xdl.eval.ActivationPath
import xdl.eval.ContainerOrigin
import xdl.eval.DefaultsCell
import xdl.eval.DiagnosticData
import xdl.eval.DidYouMean
import xdl.eval.EffectiveProperty
import xdl.eval.EffectiveValue
import xdl.eval.EvalError
import xdl.eval.ExtensibleScope
import xdl.eval.ListComposedCell
import xdl.eval.ListDescriptor
import xdl.eval.MapComposedCell
import xdl.eval.PoisonedCell
import xdl.eval.Provenance
import xdl.eval.RecordPresenceCell
import xdl.eval.ResolvedDefault
import xdl.eval.ResolvedProperty
import xdl.eval.ScopeKey
import xdl.eval.UnionCell

class DefaultsEntryResolver {
    /** A poisoned cell reached by inheritance, kept with the targets it was inherited under. */
    class InheritedPoison(
        val targets: List<CellTarget>,
        val name: String,
        val cell: DefaultsCell,
    )

    /**
     * Re-emits an inherited cell as leaf contributions for [targets]; a
     * poisoned cell (or a container cell carrying a poison) is recorded as an
     * inherited poison instead.
     */
    private fun inheritCell(
        ctx: WalkContext,
        targets: List<CellTarget>,
        name: String,
        cell: DefaultsCell,
        plane: Plane,
    ) {
        /**
         * Each branch adds either leaf contributions or an inherited poison, never both, so a cell
         * is never half-applied.
         */
        when (cell) {
            is ResolvedDefault -> {
                // A resolved default passes through unchanged, keeping its own location and layer.
                ctx.contributions.add(LeafContribution(targets, name, EntryValue.Whole(cell), plane))
            }
            is UnionCell -> {
                // A union cell is re-emitted as its chosen branch with the cell's scalar value,
                // source, layer and preset.
                ctx.contributions.add(
                    LeafContribution(
                        targets,
                        name,
                        EntryValue.UnionBranch(
                            cell.branch,
                            cell.scalarValue,
                            cell.documentName,
                            cell.loc,
                            cell.endLoc,
                            cell.source,
                            cell.layer,
                            cell.preset,
                        ),
                        plane,
                    ),
                )
            }
            is RecordPresenceCell -> {
                ctx.contributions.add(
                    LeafContribution(
                        targets,
                        name,
                        EntryValue.RecordPresence(
                            cell.documentName,
                            cell.loc,
                            cell.endLoc,
                            cell.source,
                            cell.layer,
                            cell.preset,
                        ),
                        plane,
                    ),
                )
            }
            is ListComposedCell -> {
                // A poisoned container emits no per-descriptor contributions at all; the whole
                // cell is recorded once under its targets.
                if (cell.cellPoison != null) {
                    ctx.inheritedPoisons.add(InheritedPoison(targets, name, cell))
                } else {
                    // levels[i] pairs with descriptors[i] and origins[i], so origins must hold at
                    // least one entry per descriptor.
                    val levels = ContainerCellComposer.levels(cell.descriptors.size, cell.reachableBelow)
                    for (i in 0 until cell.descriptors.size) {
                        val origin = cell.origins[i]
                        ctx.contributions.add(
                            LeafContribution(
                                targets,
                                name,
                                EntryValue.ListContribution(
                                    cell.descriptors[i],
                                    origin.documentName,
                                    origin.loc,
                                    origin.endLoc,
                                    origin.scope,
                                    origin,
                                    cell,
                                    levels[i],
                                ),
                                plane,
                            ),
                        )
                    }
                }
            }
            is MapComposedCell -> {
                if (cell.cellPoison != null) {
                    ctx.inheritedPoisons.add(InheritedPoison(targets, name, cell))
                } else {
                    val levels = ContainerCellComposer.levels(cell.descriptors.size, cell.reachableBelow)
                    for (i in 0 until cell.descriptors.size) {
                        val origin = cell.origins[i]
                        ctx.contributions.add(
                            LeafContribution(
                                targets,
                                name,
                                EntryValue.MapContribution(
                                    cell.descriptors[i],
                                    origin.documentName,
                                    origin.loc,
                                    origin.endLoc,
                                    origin.scope,
                                    origin,
                                    cell,
                                    levels[i],
                                ),
                                plane,
                            ),
                        )
                    }
                }
            }
            is PoisonedCell -> {
                // A directly poisoned cell produces no contribution.
                ctx.inheritedPoisons.add(InheritedPoison(targets, name, cell))
            }
        }
    }

    /**
     * Location comes from the assignment's name, and provenance is always Config.
     */
    private fun displayProperty(
        rp: ResolvedProperty,
        value: EffectiveValue,
        assignment: PropertyAssignment,
    ): EffectiveProperty =
        EffectiveProperty(
            rp.name,
            rp.type,
            value,
            Provenance.Config,
            assignment.name.loc,
            assignment.name.endLoc,
        )

    /** Suggestions for a qualified name keep the name's package prefix. */
    private fun unknown(doc: String, name: QualifiedName, known: List<String>): EvalError {
        // Matching uses only the last segment, then the prefix is put back: for "ui.theme.colr"
        // with "color" known, the suggestion is "ui.theme.color".
        val suggestions = if (name.isQualified) {
            val pkg = name.parts.dropLast(1).joinToString(".") { it.name }
            DidYouMean.suggestNames(name.last.name, known).map { "$pkg.$it" }
        } else {
            DidYouMean.suggestNames(name.text, known)
        }
        return unknownTarget(doc, name, suggestions)
    }

    private fun unknownTarget(
        doc: String,
        name: QualifiedName,
        suggestions: List<String>,
        reason: String = "",
    ): EvalError {
        // A null suffix from formatSuffix becomes empty, so the message never contains "null".
        val suffix = DidYouMean.formatSuffix(suggestions) ?: ""
        return EvalError(
            name.loc,
            doc,
            "unknown target '${name.text}' in a defaults rule$reason$suffix",
            name.endLoc,
            if (suggestions.isNotEmpty()) "C-DID-YOU-MEAN" else null,
            data = if (suggestions.isNotEmpty()) DiagnosticData.Suggestions(suggestions) else null,
        )
    }

    /** Only dotted (qualified) names are offered as disambiguation candidates. */
    private fun ambiguous(
        doc: String,
        name: QualifiedName,
        qnames: List<String>,
        qualifiable: List<String> = qnames,
    ): EvalError {
        // Both lists are sorted so the message and suggestions stay the same whatever the input
        // order; for ["size", "box.size"] the only candidate is "box.size".
        val candidates = qualifiable.filter { it.contains('.') }.sorted()
        return EvalError(
            name.loc,
            doc,
            "ambiguous target '${name.text}' in a defaults rule; it matches " +
                qnames.sorted().joinToString(", ") +
                " \u2014 qualify the name to disambiguate",
            name.endLoc,
            if (candidates.isNotEmpty()) "C-AMBIGUOUS-TARGET" else null,
            data = if (candidates.isNotEmpty()) DiagnosticData.Suggestions(candidates) else null,
        )
    }

    class AppliedMark(
        val path: ActivationPath,
        val name: String,
        val by: String?,
        val depth: Int = 0,
    )

    /**
     * Equality and hashing depend on the path alone; scope is derived from it on each read.
     */
    data class CellTarget(val path: ActivationPath) {
        val scope: ExtensibleScope get() = path.innermost
    }

    companion object

    /** One resolved entry of the display entries list. */
    sealed interface EntryValue {
        data class Whole(val default: ResolvedDefault) : EntryValue

        /** One contribution to a list cell. */
        data class ListContribution(
            val descriptor: ListDescriptor,
            val documentName: String,
            val loc: Int,
            val endLoc: Int,
            val scope: ScopeKey,
            val displayOrigin: ContainerOrigin? = null,
            val inheritedFrom: Any? = null,
            val inheritedLevel: Int = 0,
        ) : EntryValue
    }
}
