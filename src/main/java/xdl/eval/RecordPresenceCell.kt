package xdl.eval

/**
 * A derived *presence* cell, authored at [source] in [documentName] between
 * [loc] and [endLoc] in [layer]; [preset] names the preset that supplied it,
 * or is null when none did.
 */
data class RecordPresenceCell(
    val source: ScopeKey,
    val documentName: String,
    val loc: Int,
    val endLoc: Int,
    val layer: String,
    val preset: String? = null,
) : DefaultsCell
