package xdl.defaults

/**
 * The preset entries one document contributes, as named rules.
 */
data class PresetInput(val documentName: String, val entries: List<NamedRule>)
