package xdl.eval

/** One key's contribution slot in a composed map. */
sealed interface MapCompositionEntry {
    /**
     * Every entry kind exposes the map key its slot belongs to.
     */
    val key: EffectiveValue
}
