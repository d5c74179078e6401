@file:JvmName("DefaultsComposerKt")

package xdl.defaults

import xdl.eval.PresetResolver
import xdl.eval.noPresets

/**
 * A preset resolver for defaults rules: every preset the [contributions] declare is
 * reported unavailable with a reason, since presets can only be referenced from other
 * presets; everything else falls through to [noPresets].
 */
public fun ambientRulePresets(contributions: List<Contribution>): PresetResolver {
    // Names are gathered across all layers and contributors into a set for lookup.
    val names = contributions.flatMapTo(HashSet()) { it.presetRules.map(NamedRule::name) }
    // With no declared presets, the shared noPresets resolver is returned unchanged.
    if (names.isEmpty()) return noPresets
    return object : PresetResolver by noPresets {
        override fun unavailableReason(name: String): String? =
            if (name in names) {
                "preset '$name' cannot be invoked in a defaults rule; " +
                    "presets can only be referenced from other presets"
            } else {
                null
            }
    }
}
