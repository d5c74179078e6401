package xdl.gradle.defaults

import xdl.gradle.PluginDefaultEntryData

/**
 * Plugin-default contribution carrier: the value [PluginContributions] extracts from a `@PluginDefaults`
 * annotation. Plain data (strings + a list), not an annotation instance.
 */
data class PluginContribution(
    val pluginId: String,
    val defaults: String,
    val dependsOn: List<String>,
    val presets: String = "",
) {
    /** This contribution as a universe-composition entry (whose fields come in another order). */
    internal fun toEntry(): PluginDefaultEntryData = PluginDefaultEntryData(pluginId, defaults, presets, dependsOn)
}
