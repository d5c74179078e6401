/*
 * Holds a schema's document name and source text as a UniverseComposition.BootstrapSchema.
 */
package xdl.gradle

import org.gradle.api.xdl.internal.UniverseComposition

internal data class BootstrapSchemaData(
    override val documentName: String,
    override val source: String,
) : UniverseComposition.BootstrapSchema
