package xdl.gradle.defaults

import org.gradle.api.xdl.PluginDefaults

/**
 * Reads `@PluginDefaults` from carrier classes by plain reflection.
 */
object PluginContributions {

    /** Extracts a contribution from every `@PluginDefaults`-annotated class among the given [carriers]. */
    fun extract(carriers: Iterable<Class<*>>): List<PluginContribution> =
        carriers.mapNotNull { carrier ->
            carrier.getAnnotation(PluginDefaults::class.java)?.let { ann ->
                PluginContribution(ann.pluginId, ann.defaults, ann.dependsOn.toList(), ann.presets)
            }
        }

}
