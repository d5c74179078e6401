package xdl.defaults

import xdl.data.ast.NamedBlock
import xdl.eval.EffectiveDefaultsEntry
import xdl.eval.EvalError
import xdl.eval.RegistryWarning

/** What composing the presets gives: the table, its diagnostics and each preset rule's entry. */
class PresetResult(
    val table: PresetTable,
    val errors: List<EvalError>,
    val warnings: List<RegistryWarning>,
    val effectiveByRule: Map<NamedBlock, EffectiveDefaultsEntry> = emptyMap(),
)
