/*
 * Describes a classpath root directory as a UniverseComposition.ClasspathRootEntry, where the
 * owner, owning build path and owning project path may each be null.
 */
package xdl.gradle

import java.io.File
import org.gradle.api.xdl.internal.UniverseComposition

internal data class ClasspathRootData(
    override val directory: File,
    override val owner: String?,
    override val owningBuildPath: String?,
    override val owningProjectPath: String?,
) : UniverseComposition.ClasspathRootEntry
