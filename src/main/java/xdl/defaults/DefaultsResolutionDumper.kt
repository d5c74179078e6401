package xdl.defaults

import xdl.eval.DefaultsCell
import xdl.eval.EffectivePrimitive
import xdl.eval.EffectiveValue
import xdl.eval.ListComposedCell
import xdl.eval.MapComposedCell
import xdl.eval.PoisonContributor
import xdl.eval.PoisonedCell
import xdl.eval.RecordPresenceCell
import xdl.eval.ResolvedDefault
import xdl.eval.ResolvedType
import xdl.eval.UnionCell
import xdl.eval.renderPrimitiveLiteral
import xdl.eval.renderTypeName

/**
 * Renders defaults cells as single fixture lines.
 */
object DefaultsResolutionDumper {

    /**
     * Render one defaults cell in fixture DSL form.
     *
     * - `ResolvedDefault` -> `<literal> (<layer>)`
     * - `UnionCell` scalar -> `<literal> (<layer>)`; otherwise `(branch <type>, <layer>)`.
     * - `PoisonedCell` -> `(poisoned: A vs B — detail)`
     * - presence record -> `(present, <layer>)`
     */
    fun renderCellLine(cell: DefaultsCell, declaredType: ResolvedType?): String =
        buildString { appendCell(cell, declaredType) }.trimEnd('\n')

    /**
     * Each branch ends with appendLine, so renderCellLine trims the trailing newline to return
     * exactly one line.
     */
    private fun StringBuilder.appendCell(cell: DefaultsCell, declared: ResolvedType?) {
        // The when covers every DefaultsCell kind; composed list and map cells fail loudly instead
        // of rendering.
        when (cell) {
            is ResolvedDefault -> append(renderValue(cell.value)).append(" (").append(cell.layer).appendLine(")")
            is PoisonedCell -> appendLine(poisonLine(cell.contributors, cell.detail.removeSurrounding("(", ")")))
            is RecordPresenceCell -> append("(present, ").append(cell.layer).appendLine(")")
            is UnionCell -> {
                // Copied to a local so the null check below smart-casts it for renderValue.
                val scalar = cell.scalarValue
                // A union holding a scalar renders like a ResolvedDefault; without one, only its
                // branch type is shown.
                if (scalar != null) {
                    append(renderValue(scalar)).append(" (").append(cell.layer).appendLine(")")
                } else {
                    append("(branch ").append(renderTypeName(cell.branch)).append(", ").append(cell.layer).appendLine(")")
                }
            }
            is ListComposedCell, is MapComposedCell ->
                error("DefaultsResolutionDumper.renderCellLine never renders a composed container cell in production")
        }
    }

    /** Render a primitive value as its literal, or `<compound>` otherwise. */
    internal fun renderValue(value: EffectiveValue): String =
        (value as? EffectivePrimitive)?.let { renderPrimitiveLiteral(it.value) } ?: "<compound>"

    /**
     * Render the em-dash poison-line shape:
     * `(poisoned: A vs B — detail)` with contributors joined by ` vs `.
     */
    internal fun poisonLine(contributors: List<PoisonContributor>, detail: String): String =
        "(poisoned: ${contributors.joinToString(" vs ") { it.label }} — $detail)"
}
