/*
 * Registers the xdlCodegen task and wires it into the build according to the plugins applied. With
 * java, the task draws schema directories and a classpath from runtimeClasspath, its generated
 * Java and resources join the main source set, and compile and javadoc encodings default to the
 * generated charset. With java-gradle-plugin, plugin declarations are built from registrations
 * read out of the task's schemas directory.
 */
package xdl.gradleplugin

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.tasks.SourceSetContainer
import org.gradle.api.tasks.TaskProvider
import org.gradle.api.tasks.compile.JavaCompile
import org.gradle.api.tasks.javadoc.Javadoc
import org.gradle.plugin.devel.GradlePluginDevelopmentExtension
import xdl.classpath.SchemaArtifacts
import xdl.gradleplugin.internal.PluginRegistrationsSource

class XdlGradlePlugin : Plugin<Project> {
    override fun apply(target: Project) {
        val codegen = target.tasks.register("xdlCodegen", XdlCodegenTask::class.java) { task ->
            task.description = "Generates Java facade interfaces from xdl schemas"
            task.group = "build"
            // These conventions only take effect while the build script leaves schemasDir and
            // outputDir unset.
            task.schemasDir.convention(target.layout.projectDirectory.dir("src/main/xdl"))
            task.outputDir.convention(target.layout.buildDirectory.dir("generated/xdl"))
        }

        // withId runs the block whenever the plugin is applied, before or after this one, so the
        // order the plugins are applied in does not matter.
        target.plugins.withId("java") {
            wireJavaProject(target, codegen)
        }

        target.plugins.withId("java-gradle-plugin") {
            registerPluginsFromDescriptors(target, codegen)
        }
    }

    private fun wireJavaProject(target: Project, codegen: TaskProvider<XdlCodegenTask>) {
        SchemaArtifacts.registerTransform(target.dependencies)

        val runtimeClasspath = target.configurations.getByName("runtimeClasspath")
        codegen.configure {
            // Both inputs come from runtimeClasspath, so the task sees the schema directories
            // SchemaArtifacts finds there along with the full classpath.
            it.importedSchemaDirectories.from(SchemaArtifacts.schemaDirectories(runtimeClasspath))
            it.dependencyClasspath.from(runtimeClasspath)
        }

        target.dependencies.add("compileOnly", target.dependencies.gradleApi())

        val sourceSets = target.extensions.getByType(SourceSetContainer::class.java)
        sourceSets.named("main") { main ->
            main.java.srcDir(codegen.flatMap { it.outputDir.dir(GENERATED_JAVA_DIR) })
            main.resources.srcDir(codegen.flatMap { it.outputDir.dir(GENERATED_RESOURCES_DIR) })

            // Only default the encoding when the build has not chosen one
            target.tasks.named(main.compileJavaTaskName, JavaCompile::class.java) { compile ->
                if (compile.options.encoding == null) {
                    compile.options.encoding = GENERATED_CHARSET.name()
                }
            }
        }
        target.tasks.named("javadoc", Javadoc::class.java) { javadoc ->
            if (javadoc.options.encoding == null) {
                javadoc.options.encoding = GENERATED_CHARSET.name()
            }
        }
    }

    private fun registerPluginsFromDescriptors(target: Project, codegen: TaskProvider<XdlCodegenTask>) {
        val registrations = target.providers.of(PluginRegistrationsSource::class.java) {
            it.parameters.schemasDir.set(codegen.flatMap { task -> task.schemasDir })
        }

        val gradlePlugin = target.extensions.getByType(GradlePluginDevelopmentExtension::class.java)
        // get() computes the registrations from schemasDir during configuration, before any task
        // runs, without running xdlCodegen.
        registrations.get().forEach { registration ->
            gradlePlugin.plugins.register(registration.pluginId) { declaration ->
                declaration.id = registration.pluginId
                declaration.implementationClass = registration.implementationClass
                // Optional fields and tags are set only when present, leaving the declaration's
                // own values otherwise.
                registration.displayName?.let { declaration.displayName = it }
                registration.description?.let { declaration.description = it }
                if (registration.tags.isNotEmpty()) {
                    declaration.tags.set(registration.tags)
                }
            }
        }
    }
}
