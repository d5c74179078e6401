package xdl.defaults

import xdl.eval.DefaultsEnvironment
import xdl.eval.ExtensibleScope

/**
 * A resolved preset declaration: its scope and environment, the source
 * location of its definition, and the contributing layers keyed by
 * [LayerId] ([contributingLayers] maps id -> layer name, [flooredScopes]
 * id -> scope).
 */
class PresetLayer(
        override val name: String,
        val scope: ExtensibleScope,
        val environment: DefaultsEnvironment,
        val documentName: String,
        val loc: Int,
        val endLoc: Int,
        val layer: String,
        override val shadowedBy: String? = null,
        val doc: String? = null,
        internal val contributingLayers: Map<LayerId, String> = emptyMap(),
        internal val flooredScopes: Map<LayerId, ExtensibleScope> = emptyMap(),
) : PresetEntry
