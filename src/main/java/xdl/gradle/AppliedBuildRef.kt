/*
 * Carries a build path and a project path as a value-compared
 * UniverseComposition.AppliedBuildEntry.
 */
package xdl.gradle

import org.gradle.api.xdl.internal.UniverseComposition

internal data class AppliedBuildRef(
    override val buildPath: String,
    override val projectPath: String,
) : UniverseComposition.AppliedBuildEntry
