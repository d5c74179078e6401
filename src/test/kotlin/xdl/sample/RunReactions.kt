package xdl.sample

import java.io.File
import java.net.URLClassLoader
import java.nio.file.Files
import javax.tools.ToolProvider
import kotlin.system.exitProcess
import xdl.data.ParseResult
import xdl.data.Parser
import xdl.eval.Evaluator
import xdl.eval.NamedSchema
import xdl.eval.RegistryBuildResult
import xdl.eval.SchemaRegistry
import xdl.gradle.BootstrapSchemas
import xdl.gradle.UniverseCompositionData
import xdl.gradle.defaults.PluginContributions
import xdl.gradle.reaction.ReactionDispatcher
import xdl.gradle.reaction.ReactionRegistry
import xdl.gradle.reaction.ReflectiveFacadeBinder
import xdl.gradleplugin.Codegen

/**
 * The host's part of running reactions, and no more: for the project in [args]`[0]` it generates
 * the facades and carriers, compiles them with the project's Java sources (its reactions),
 * evaluates the config `hello.xdl`, scans the carriers and dispatches the definition, printing
 * what each reaction receives and what no reaction handled.
 */
fun main(args: Array<String>) {
    val folder = File(args.firstOrNull() ?: "sample").absoluteFile
    val xdlDir = File(folder, "src/main/xdl")
    val schemas = xdlDir.listFiles()!!.filter { it.name.endsWith(".xdls") }.sorted().map { NamedSchema(it.name, it.readText()) }
    val configs = xdlDir.listFiles()!!.filter { it.name.endsWith(".xdl") }.sorted().associate { it.name to it.readText() }
    val output = Codegen.generate(schemas, BootstrapSchemas.all(), configs)
    val java = File(folder, "src/main/java")
    val sources = output.javaFiles + java.walkTopDown().filter { it.isFile }.associate { it.relativeTo(java).invariantSeparatorsPath to it.readText() }
    val loader = compileJava(sources)

    val registry = (SchemaRegistry.build(schemas) as RegistryBuildResult.Built).registry
    val config = File(folder, "hello.xdl").readText()
    val file = (Parser.parse("hello.xdl", config) as ParseResult.Valid).file
    val definition = Evaluator.evaluate(registry, file, xdl.text.SourceMap(config)).definition!!
    val carriers = output.javaFiles.keys.filter { it.startsWith("xdl/generated/plugins/") }
        .map { loader.loadClass(it.removeSuffix(".java").replace('/', '.')) }
    val project = gradleProject(File(folder, "build/reactions").apply { mkdirs() })
    val dispatcher = ReactionDispatcher(ReactionRegistry.scan(*carriers.toTypedArray()), ReflectiveFacadeBinder(project.providers, loader)) { qname, _ ->
        println("unhandled: $qname")
    }
    dispatcher.dispatch(project, definition)
    val contributions = PluginContributions.extract(carriers)
    UniverseCompositionData(emptyList(), emptyList(), emptyList(), emptyList()).withPluginDefaults(contributions).pluginDefaults.forEach {
        println("plugin defaults ${it.pluginId}: defaults ${it.defaults}, presets ${it.presets}, depends on ${it.dependsOn}")
    }
    // Gradle's services keep threads running after the build; the launcher is done.
    exitProcess(0)
}

/** Compiles [sources] (relative path to text) with javac against this JVM's class path, and loads them. */
fun compileJava(sources: Map<String, String>): ClassLoader {
    val dir = Files.createTempDirectory("xdl-java").toFile()
    val files = sources.map { (path, text) -> File(dir, path).apply { parentFile.mkdirs(); writeText(text) } }
    val status = ToolProvider.getSystemJavaCompiler()
        .run(null, null, null, "-d", dir.path, "-cp", System.getProperty("java.class.path"), *files.map { it.path }.toTypedArray())
    check(status == 0) { "javac failed" }
    return URLClassLoader(arrayOf(dir.toURI().toURL()), ::compileJava.javaClass.classLoader)
}
