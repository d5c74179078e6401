package xdl.defaults

/**
 * A preset reference recognized in an entry rule, located at the
 * preset-name token -- the visibility validation's per-site record.
 */
data class PresetReferenceSite(val name: String, val loc: Int, val endLoc: Int)
