package xdl.defaults

import xdl.data.ast.NamedBlock
import xdl.eval.DefaultsEnvironment
import xdl.eval.EffectiveDefaultsEntry

/**
 * The built environment plus the effective defaults, keyed by the named rule's `NamedBlock`, and the presets.
 */
class EnvironmentResult(
    val environment: DefaultsEnvironment,
    val effectiveByRule: Map<NamedBlock, EffectiveDefaultsEntry>,
    val presets: PresetTable = PresetTable.EMPTY,
)
