package xdl.gradle

import org.gradle.api.xdl.internal.UniverseComposition
import xdl.gradle.defaults.PluginContribution

/**
 * Plain-data resolved composition: it holds only its four lists, with no Property fields.
 */
internal data class UniverseCompositionData(
    override val bootstrapSchemas: List<UniverseComposition.BootstrapSchema>,
    override val classpathRoots: List<UniverseComposition.ClasspathRootEntry>,
    override val appliedBuilds: List<UniverseComposition.AppliedBuildEntry>,
    override val pluginDefaults: List<UniverseComposition.PluginDefaultEntry>,
) : UniverseComposition {

    /** Returns a copy whose plugin defaults are replaced by entries built from [contributions]. */
    fun withPluginDefaults(contributions: List<PluginContribution>): UniverseCompositionData =
        copy(pluginDefaults = contributions.map { it.toEntry() })

}
