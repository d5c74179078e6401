package xdl.gradle.defaults

/**
 * Plugin-default contribution carrier: the value [PluginContributions] extracts from a `@PluginDefaults`
 * annotation. Plain data (strings + a list), not an annotation instance.
 */
data class PluginContribution(
    val pluginId: String,
    val defaults: String,
    val dependsOn: List<String>,
    val presets: String = "",
)
