package xdl.defaults

import xdl.eval.EvalError
import xdl.eval.SchemaRegistry

/**
 * Every reference to one of [tableNames] inside the given preset inputs'
 * entry rules, in input order.
 */
fun presetReferenceSites(
        presetInputs: List<PresetInput>,
        tableNames: Set<String>,
        registry: SchemaRegistry,
): List<PresetReferenceSite> {
    // With no names, no site can match, so the entry resolver is never built.
    if (tableNames.isEmpty()) return emptyList()
    val headResolver = DefaultsEntryResolver(registry)
    val out = mutableListOf<PresetReferenceSite>()
    for (input in presetInputs) {
        for (entry in input.entries) {
            out += PresetComposer.referenceSites(entry.rule, tableNames, headResolver)
        }
    }
    return out
}

fun List<PresetInput>.presetNamesOf(): Set<String> = this
        .flatMap { (_, entries) -> entries.map { it.name } }
        .toCollection(LinkedHashSet())

/**
 * Preset visibility reporting: a preset reference is an error when the
 * preset is not in [allowed] but is owned by a plugin listed in
 * [ownerByName]. References to presets without an owner record are not
 * reported here.
 */
fun presetVisibilityViolations(
        ownDocumentName: String,
        ownPresetInputs: List<PresetInput>,
        allowed: Set<String>,
        ownerByName: Map<String, String>,
        registry: SchemaRegistry,
): List<EvalError> {
    // Without owner records no site can be reported, so the scan is skipped.
    if (ownerByName.isEmpty()) return emptyList()
    // The names to look for: this document's own declarations plus every owned preset.
    val allNames = LinkedHashSet<String>(ownPresetInputs.presetNamesOf())
    // Owned names are searched even when this document does not declare them, so references to
    // another plugin's presets are found.
    allNames += ownerByName.keys
    val out = mutableListOf<EvalError>()
    for (site in presetReferenceSites(ownPresetInputs, allNames, registry)) {
        // Allowed names are skipped before the owner lookup, so an allowed preset is never
        // reported, whoever owns it.
        if (site.name in allowed) continue
        // No owner record -> not reported here.
        val owner = ownerByName[site.name] ?: continue
        out += EvalError(
                loc = site.loc, documentName = ownDocumentName, endLoc = site.endLoc,
                message = "preset '${site.name}' is defined by plugin '$owner', which this plugin does not declare; add it to plugins [ \u2026 ] to reference it",
        )
    }
    return out
}
