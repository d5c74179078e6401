/*
 * Tests the xdl Gradle plugin by building in-memory projects over temporary folders with
 * gradleProject, then checking how the task is wired, running the actions of xdlCodegen directly
 * and inspecting the files, log lines and plugin declarations that result. The helpers turn maps
 * of path to text into temporary folders or jars, so each test states its inputs inline. The
 * companion object copies standard output into a buffer before any project exists. runCodegen
 * returns only the part logged since it started, so each run's messages are checked on their own.
 * One test calls ClasspathSchemaLoader directly on a jar.
 */
package xdl.gradleplugin

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import org.gradle.api.Project
import org.gradle.api.tasks.SourceSetContainer
import org.gradle.plugin.devel.GradlePluginDevelopmentExtension
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import xdl.classpath.ClasspathSchemaLoader
import xdl.classpath.SchemaRoot
import xdl.sample.gradleProject

class XdlGradlePluginTest {
    /**
     * Each key is a path relative to a fresh temporary folder; parent folders are created first,
     * so nested keys such as src/main/xdl/x.xdls work.
     */
    private fun folder(files: Map<String, String>): File = Files.createTempDirectory("xdl-project").toFile().also { dir ->
        files.forEach { (path, text) -> File(dir, path).apply { parentFile.mkdirs(); writeText(text) } }
    }

    /**
     * Reads sample/src/main/xdl relative to the working directory; the !! throws if that folder is
     * missing. Only its direct children are copied, under the same relative path.
     */
    private fun sampleFolder(): File = folder(File("sample/src/main/xdl").listFiles()!!.associate { "src/main/xdl/${it.name}" to it.readText() })

    /**
     * Each entry is written under its own name; use closes the stream, so the jar is complete
     * before the file is returned.
     */
    private fun jar(entries: Map<String, String>): File = Files.createTempFile("dep", ".jar").toFile().also { file ->
        JarOutputStream(file.outputStream()).use { out ->
            entries.forEach { (name, text) -> out.putNextEntry(JarEntry(name)); out.write(text.toByteArray()); out.closeEntry() }
        }
    }

    /** Runs the actions of `xdlCodegen` and returns what it logged. */
    private fun runCodegen(project: Project): String {
        val task = project.tasks.getByName("xdlCodegen")
        // Marks the buffer's size before the run, so the substring below leaves out anything
        // logged by earlier runs or tests.
        val start = logged.size()
        // Calling each action directly skips Gradle's executor, so no dependencies, up-to-date
        // checks or other tasks run.
        task.actions.forEach { it.execute(task) }
        return logged.toString().substring(start)
    }

    companion object {
        /**
         * Gradle's logging writes to the standard output it finds when it starts, so the output is
         * copied here before any project is built (each test class runs in a JVM of its own).
         */
        private val logged = ByteArrayOutputStream()

        /**
         * A companion's initializer runs when the test class is loaded, which is before any test
         * method builds a project.
         */
        init {
            val out = System.out
            // Every byte goes to the previous System.out and to the buffer; the true argument
            // flushes on println.
            System.setOut(PrintStream(object : OutputStream() {
                override fun write(b: Int) {
                    out.write(b)
                    logged.write(b)
                }
            }, true))
        }
    }

    @Test
    fun `applying the plugin wires a Java project`() {
        val dir = sampleFolder()
        val project = gradleProject(dir, "java", "xdl")
        val task = project.tasks.getByName("xdlCodegen") as XdlCodegenTask
        // By default the task reads schemas from src/main/xdl under the project folder.
        assertEquals(File(dir, "src/main/xdl"), task.schemasDir.get().asFile)
        val main = project.extensions.getByType(SourceSetContainer::class.java).getByName("main")
        assertTrue(File(dir, "build/generated/xdl/java") in main.java.srcDirs)
        assertTrue(File(dir, "build/generated/xdl/resources") in main.resources.srcDirs)
        for (name in listOf("compileJava", "processResources")) {
            // getDependencies(null) asks each task what it depends on; the task name is passed as
            // the assertion message.
            assertTrue(task in project.tasks.getByName(name).taskDependencies.getDependencies(null), name)
        }
    }

    @Test
    fun `xdlCodegen writes Java files and packs schemas and configs`() {
        val dir = sampleFolder()
        val printed = runCodegen(gradleProject(dir, "java", "xdl"))
        // The counts come from the schemas and configs copied from the sample folder.
        assertTrue("xdlCodegen: wrote 8 Java files (5 facades); packed 2 files" in printed, printed)
        assertTrue(File(dir, "build/generated/xdl/java/com/example/greeting/Greeting.java").isFile)
        assertTrue(File(dir, "build/generated/xdl/java/xdl/generated/plugins/ComExampleGreetingPlugin.java").isFile)
        // Both the config descriptor (.xdl) and the schema (.xdls) are packed under META-INF/xdl.
        // The list is sorted because File.list has no defined order.
        assertEquals(listOf("com.example.greeting.xdl", "greeting.xdls"), File(dir, "build/generated/xdl/resources/META-INF/xdl").list()!!.sorted())

        // A folder holding only a non-schema file gives nothing to generate, and the Java output
        // folder is not created.
        val empty = folder(mapOf("src/main/xdl/readme.txt" to ""))
        assertTrue("nothing to generate" in runCodegen(gradleProject(empty, "java", "xdl")))
        assertFalse(File(empty, "build/generated/xdl/java").exists())
    }

    @Test
    fun `a bad schema fails the task with its located message`() {
        val dir = folder(mapOf("src/main/xdl/bad.xdls" to "record R { a: }"))
        val failure = assertThrows(Exception::class.java) { runCodegen(gradleProject(dir, "java", "xdl")) }
        // Walks the cause chain to the first RuntimeException whose message starts with the file
        // name. Column 15 is the '}' in "record R { a: }".
        assertEquals("bad.xdls:1:15:expected a type, got '}'", generateSequence<Throwable>(failure) { it.cause }.first { it is RuntimeException && it.message!!.startsWith("bad") }.message)
    }

    @Test
    fun `schemas and plugin ids of dependency jars are imported`() {
        val dependency = jar(mapOf(
            "META-INF/xdl/base.xdls" to "package com.example.base\ntrait Tagged { tag: string? }",
            "META-INF/xdl/com.example.base.xdl" to "plugin { }",
        ))
        val dir = folder(mapOf(
            "src/main/xdl/app.xdls" to "package com.example.app\nimport com.example.base\nroot App with Tagged { app { } }",
            "src/main/xdl/com.example.app.xdl" to "plugin { plugins [\"com.example.base\"] }",
        ))
        val project = gradleProject(dir, "java", "xdl")
        // Adding the jar to implementation lets the task read its META-INF/xdl entries, so the
        // trait Tagged and the plugin id com.example.base resolve.
        project.dependencies.add("implementation", project.files(dependency))
        runCodegen(project)
        val app = File(dir, "build/generated/xdl/java/com/example/app/App.java").readText()
        // The generated facade imports the trait from the dependency's package and extends it next
        // to Facade.
        assertTrue("import com.example.base.Tagged;" in app && "extends Facade, Tagged" in app, app)
    }

    @Test
    fun `java-gradle-plugin declares a plugin per descriptor`() {
        val dir = folder(mapOf(
            "src/main/xdl/com.example.hello.xdl" to "plugin { displayName \"Hello\" tags [\"a\", \"b\"] }",
            "src/main/xdl/com.example.custom.xdl" to "plugin { implementationClass \"com.example.Custom\" }",
        ))
        // Each descriptor becomes a plugin declaration. Without implementationClass, the generated
        // carrier is used: com.example.hello gives xdl.generated.plugins.ComExampleHelloPlugin. A
        // missing displayName stays null and missing tags give an empty list.
        val declarations = gradleProject(dir, "java", "java-gradle-plugin", "xdl")
            .extensions.getByType(GradlePluginDevelopmentExtension::class.java).plugins
            .map { "${it.id} ${it.implementationClass} ${it.displayName} ${it.tags.get()}" }
        // Sorted, because the declarations container's order is not what the test checks.
        assertEquals(
            listOf("com.example.custom com.example.Custom null []", "com.example.hello xdl.generated.plugins.ComExampleHelloPlugin Hello [a, b]"),
            declarations.sorted(),
        )
    }

    @Test
    fun `the classpath loader reads jars and folders`() {
        val dependency = jar(mapOf(
            "META-INF/xdl/base.xdls" to "package b",
            "META-INF/xdl/com.example.base.xdl" to "plugin { }",
            "META-INF/gradle-plugins/com.example.other.properties" to "implementation-class=x.Y",
        ))
        // Plugin ids come from both xdl descriptors and META-INF/gradle-plugins properties files.
        // Descriptor documents come only from the .xdl entry.
        assertEquals(setOf("com.example.base", "com.example.other"), ClasspathSchemaLoader.allPluginIdsFromJars(listOf(dependency)))
        assertEquals(listOf("com.example.base"), ClasspathSchemaLoader.descriptorDocsFromJars(listOf(dependency)).map { it.pluginId })
        val out = Files.createTempDirectory("extracted").toFile()
        // The lambda supplies the folder to extract into. For this jar, the expected count is 1.
        assertEquals(1, ClasspathSchemaLoader.extract(dependency) { out })
        val loaded = ClasspathSchemaLoader.loadDirectories(listOf(SchemaRoot(out, null)))
        // A loaded document is named after the root folder and the entry path, joined by '!'. Only
        // the .xdls schema is loaded, not the descriptor.
        assertEquals(listOf("${out.name}!META-INF/xdl/base.xdls" to "package b"), loaded.map { it.documentName to it.source })
    }
}
