/*
 * Pairs a plugin id with its defaults and presets strings and a dependsOn list, exposed as a
 * UniverseComposition.PluginDefaultEntry.
 */
package xdl.gradle

import org.gradle.api.xdl.internal.UniverseComposition

internal data class PluginDefaultEntryData(
    override val pluginId: String,
    override val defaults: String,
    override val presets: String,
    override val dependsOn: List<String>,
) : UniverseComposition.PluginDefaultEntry
