// Stand-in for the host's API: the xdl-aware Gradle provides this type; this copy declares only the
// members the project calls, so that the plugin, the runtime and generated code compile and run.

package org.gradle.api.xdl.internal

import java.io.File

/** What a build's schema universe is composed of. */
interface UniverseComposition {
    val bootstrapSchemas: List<BootstrapSchema>
    val classpathRoots: List<ClasspathRootEntry>
    val appliedBuilds: List<AppliedBuildEntry>
    val pluginDefaults: List<PluginDefaultEntry>

    interface BootstrapSchema {
        val documentName: String
        val source: String
    }

    interface ClasspathRootEntry {
        val directory: File
        val owner: String?
        val owningBuildPath: String?
        val owningProjectPath: String?
    }

    interface AppliedBuildEntry {
        val buildPath: String
        val projectPath: String
    }

    interface PluginDefaultEntry {
        val pluginId: String
        val defaults: String
        val presets: String
        val dependsOn: List<String>
    }
}
