package xdl.defaults

/** Nominal layer identity for contributed defaults. */
data class LayerId(val label: String)
