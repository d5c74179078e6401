package xdl.gradleplugin

import java.io.File
import java.nio.charset.Charset

import org.gradle.api.DefaultTask
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.tasks.CacheableTask
import org.gradle.api.tasks.Classpath
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction

import xdl.classpath.ClasspathSchemaLoader
import xdl.classpath.SchemaRoot
import xdl.eval.NamedSchema
import xdl.gradle.BootstrapSchemas

/**
 * The subdirectories of the output directory for generated Java sources and packed resources, and the charset the
 * generated files are written in.
 */
const val GENERATED_JAVA_DIR = "java"
const val GENERATED_RESOURCES_DIR = "resources"
val GENERATED_CHARSET: Charset = Charsets.UTF_8

/** The build task: generates output from the configured schemas and configs into the requested output */
@CacheableTask
abstract class XdlCodegenTask : DefaultTask() {
    /** The project schema directory, holding `.xdls` schemas and `.xdl` configs. */
    @get:InputDirectory
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val schemasDir: DirectoryProperty

    /** Receives `java/` and packed `resources/META-INF/xdl/` children. */
    @get:OutputDirectory
    abstract val outputDir: DirectoryProperty

    /** An optional schema directory whose schemas are added to the imported schemas. */
    @get:Optional
    @get:InputDirectory
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val importedSchemasDir: DirectoryProperty

    /** Schema directories from dependencies, loaded through ClasspathSchemaLoader. */
    @get:InputFiles
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val importedSchemaDirectories: ConfigurableFileCollection

    /** Dependency JARs searched for plugin ids and descriptor documents. */
    @get:Classpath
    abstract val dependencyClasspath: ConfigurableFileCollection

    @TaskAction
    fun run() {
        val schemas = readSchemasFrom(schemasDir.get().asFile)
        val configs = readConfigsFrom(schemasDir.get().asFile)
        // With nothing to generate, the earlier java and resources output is cleared and nothing is written.
        if (schemas.isEmpty() && configs.isEmpty()) {
            logger.lifecycle("No .xdls schemas or .xdl configs found under {}; nothing to generate.",
                schemasDir.get().asFile)
            File(outputDir.get().asFile, GENERATED_JAVA_DIR).deleteRecursively()
            File(outputDir.get().asFile, GENERATED_RESOURCES_DIR).deleteRecursively()
            return
        }
        // The imported schemas: the bootstrap schemas, then the dependency schema directories, then the optional
        // imported-schema directory.
        val includeEnv = BootstrapSchemas.all() + dependencySchemas() +
            if (importedSchemasDir.isPresent) readSchemasFrom(importedSchemasDir.get().asFile) else emptyList()
        // Plugin ids and descriptor documents found in the dependency JARs.
        val classpathPluginIds = ClasspathSchemaLoader.allPluginIdsFromJars(
            dependencyClasspath.files.toList())
        val dependencyDescriptorDocs = ClasspathSchemaLoader.descriptorDocsFromJars(
            dependencyClasspath.files.toList())
        val output =
            try {
                Codegen.generate(schemas, includeEnv, configs, classpathPluginIds, dependencyDescriptorDocs)
            } catch (e: CodegenException) {
                throw RuntimeException(e.message, e)      // rethrown as an ordinary build failure
            }
        for (warning in output.warnings) logger.warn(warning)

        val outRoot = outputDir.get().asFile
        outRoot.mkdirs()
        val javaDir = File(outRoot, GENERATED_JAVA_DIR)
        // Clearing the earlier java and resources output first keeps files of removed schemas from
        // lingering. Other children of outRoot are left alone.
        javaDir.deleteRecursively()
        val resourcesDir = File(outRoot, GENERATED_RESOURCES_DIR)
        resourcesDir.deleteRecursively()
        val packedDir = File(resourcesDir, "META-INF/xdl")
        writeAll(javaDir, output.javaFiles)
        // Schemas and configs are packed under their file names into META-INF/xdl, and their
        // differing suffixes keep those names apart.
        writeAll(packedDir, schemas.associate { it.documentName to it.source })
        writeAll(packedDir, configs)
        logger.lifecycle("xdlCodegen: wrote {} ({}); packed {}",
            count(output.javaFiles.size, "Java file"),
            count(output.facadeCount, "facade"),
            count(schemas.size + configs.size, "file"))
    }

    /**
     * For example, 1 gives "1 facade" and 0 gives "0 facades".
     */
    private fun count(n: Int, noun: String) = if (n == 1) "1 $noun" else "$n ${noun}s"

    private fun writeAll(root: File, files: Map<String, String>) {
        for ((relPath, content) in files) {
            val target = File(root, relPath)
            // Relative paths may hold package directories, which must exist before writing.
            target.parentFile.mkdirs()
            target.writeText(content, GENERATED_CHARSET)
        }
    }

    /**
     * Entries that are not directories, including missing paths, are skipped.
     */
    private fun dependencySchemas(): List<NamedSchema> =
        ClasspathSchemaLoader.loadDirectories(importedSchemaDirectories.files.filter { it.isDirectory }.map { SchemaRoot(it, null) })

    private fun readSchemasFrom(root: File) = filesDirectlyUnder(root, ".xdls").map {
        NamedSchema(it.name, it.readText())
    }

    /**
     * A name like a.xdls does not end with .xdl, so schemas are never read as configs.
     */
    private fun readConfigsFrom(root: File) =
        filesDirectlyUnder(root, ".xdl").associate { it.name to it.readText() }

    /**
     * Only direct children are read, sorted by name so the output order is stable. listFiles
     * yields null for a missing or unreadable directory, which gives an empty list.
     */
    private fun filesDirectlyUnder(dir: File, suffix: String): List<File> =
        dir.listFiles { f -> f.isFile && f.name.endsWith(suffix) }?.sortedBy { it.name } ?: emptyList()
}
