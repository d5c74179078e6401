package xdl.eval

/**
 * Where a default value came from.
 */
sealed interface Provenance {
    /** Authored by a defaults rule at [source]. */
    data class UserDefault(val source: ScopeKey, val documentName: String, val loc: Int, val endLoc: Int, val layer: String) : Provenance

    /** A built-in schema default. */
    data object SchemaDefault : Provenance

    /**
     * Supplied by a named preset, authored at [source] in [documentName]
     * between [loc] and [endLoc] in [layer].
     */
    data class Preset(val name: String, val source: ScopeKey, val documentName: String, val loc: Int, val endLoc: Int, val layer: String) : Provenance

    /** Written in the config. */
    data object Config : Provenance

    /** The value falls out of sibling cells / the ruleset, not a single literal. */
    data object Composed : Provenance
}
