package xdl.eval

/** One key entry in a composed map together with the fold of its value. */
data class MapFoldEntry(val key: EffectiveValue, val value: MapValueFold)
