package xdl.classpath

import org.gradle.api.artifacts.Configuration
import org.gradle.api.artifacts.dsl.DependencyHandler
import org.gradle.api.artifacts.transform.InputArtifact
import org.gradle.api.artifacts.transform.TransformAction
import org.gradle.api.artifacts.transform.TransformOutputs
import org.gradle.api.artifacts.transform.TransformParameters
import org.gradle.api.artifacts.type.ArtifactTypeDefinition
import org.gradle.api.file.FileCollection
import org.gradle.api.file.FileSystemLocation
import org.gradle.api.provider.Provider

/**
 * The artifact transform that extracts the schemas packed in dependency jars: each jar becomes a
 * directory keeping their `META-INF/xdl/` paths, or nothing when it packs no schema.
 */
object SchemaArtifacts {
    /** The artifact type of extracted schema directories. */
    const val ARTIFACT_TYPE = "xdl-schemas"

    fun registerTransform(dependencies: DependencyHandler) {
        dependencies.registerTransform(ExtractSchemas::class.java) { spec ->
            spec.from.attribute(ArtifactTypeDefinition.ARTIFACT_TYPE_ATTRIBUTE, ArtifactTypeDefinition.JAR_TYPE)
            spec.to.attribute(ArtifactTypeDefinition.ARTIFACT_TYPE_ATTRIBUTE, ARTIFACT_TYPE)
        }
    }

    /** The extracted schema directories of [configuration]'s jars. */
    fun schemaDirectories(configuration: Configuration): FileCollection =
        configuration.incoming.artifactView { view ->
            view.attributes { it.attribute(ArtifactTypeDefinition.ARTIFACT_TYPE_ATTRIBUTE, ARTIFACT_TYPE) }
        }.files

    abstract class ExtractSchemas : TransformAction<TransformParameters.None> {
        @get:InputArtifact
        abstract val inputArtifact: Provider<FileSystemLocation>

        override fun transform(outputs: TransformOutputs) {
            val jar = inputArtifact.get().asFile
            ClasspathSchemaLoader.extract(jar) { outputs.dir(jar.name) }
        }
    }
}
