package xdl.gradleplugin.internal

import java.io.Serializable

/** A Gradle plugin declaration read from a `<plugin-id>.xdl` descriptor. */
data class PluginRegistration(
    val pluginId: String,
    val implementationClass: String,
    val displayName: String?,
    val description: String?,
    val tags: List<String>,
) : Serializable
