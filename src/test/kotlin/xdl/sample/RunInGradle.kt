package xdl.sample

import java.io.File
import kotlin.system.exitProcess
import org.gradle.api.Project
import org.gradle.api.artifacts.FileCollectionDependency
import org.gradle.plugin.devel.GradlePluginDevelopmentExtension
import org.gradle.testfixtures.ProjectBuilder

/**
 * The host's part of a build, and no more: a Gradle project over the folder [args]`[0]` with
 * `java`, `java-gradle-plugin` and the plugin `xdl` applied. It runs the actions of `xdlCodegen`
 * and prints the task's log, the files it wrote and the plugin declarations.
 */
fun main(args: Array<String>) {
    val folder = File(args.firstOrNull() ?: "sample").absoluteFile
    val project = gradleProject(folder, "java", "java-gradle-plugin", "xdl")
    val task = project.tasks.getByName("xdlCodegen")
    task.actions.forEach { it.execute(task) }
    val output = File(folder, "build/generated/xdl")
    output.walkTopDown().filter { it.isFile }.sorted().forEach { println("wrote ${it.relativeTo(folder).invariantSeparatorsPath}") }
    project.extensions.getByType(GradlePluginDevelopmentExtension::class.java).plugins.forEach {
        println("plugin ${it.id}: ${it.implementationClass} (${it.displayName}, ${it.description}, tags ${it.tags.get()})")
    }
    // Gradle's services keep threads running after the build; the launcher is done.
    exitProcess(0)
}

/**
 * A project over [folder] with [plugins] applied. ProjectBuilder has no Gradle distribution to
 * resolve `gradleApi()` from, so that dependency, which `java-gradle-plugin` adds, is dropped.
 */
fun gradleProject(folder: File, vararg plugins: String): Project {
    val project = ProjectBuilder.builder().withProjectDir(folder).withGradleUserHomeDir(File(folder, "build/gradle-home")).build()
    plugins.forEach(project.pluginManager::apply)
    project.configurations.findByName("api")?.dependencies?.removeIf { it is FileCollectionDependency }
    return project
}
