package xdl.defaults

/**
 * A named preset declaration: either a composed [PresetLayer] or a
 * [PoisonedPreset].
 */
sealed interface PresetEntry {
    /** The preset's name. */
    val name: String

    /** The declaration shadowing this preset; null when it is not shadowed. */
    val shadowedBy: String?
}
