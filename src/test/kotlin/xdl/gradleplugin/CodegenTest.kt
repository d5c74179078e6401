/*
 * Tests Codegen on the sample schemas and plugin configs. Generated Java facades and a plugin
 * carrier are compiled with the sample's Java sources, and a facade is read back from an evaluated
 * config through Gradle providers. Failure cases check that CodegenException messages carry
 * document:line:column locations. The last test checks that doc comments survive into compilable
 * Java with their links rewritten.
 */
package xdl.gradleplugin

import java.io.File
import org.gradle.api.provider.Provider
import org.gradle.api.provider.ProviderFactory
import org.gradle.api.xdl.ConfigurationNode
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import xdl.data.ParseResult
import xdl.data.Parser
import xdl.eval.Evaluator
import xdl.eval.NamedSchema
import xdl.eval.RegistryBuildResult
import xdl.eval.SchemaRegistry
import xdl.gradle.BootstrapSchemas
import xdl.gradle.reaction.EffectiveValueNode
import xdl.sample.compileJava

class CodegenTest {
    private val sample = File("sample/src/main/xdl")
    private val schemas = sample.listFiles()!!.filter { it.name.endsWith(".xdls") }.map { NamedSchema(it.name, it.readText()) }
    private val config = File(sample, "com.example.greeting.xdl").readText()

    /**
     * ids holds plugin ids treated as known beyond the given configs, and extra schemas are added
     * to the sample's own.
     */
    private fun generate(configs: Map<String, String>, ids: Set<String> = emptySet(), extra: List<NamedSchema> = emptyList()) =
        Codegen.generate(schemas + extra, BootstrapSchemas.all(), configs, ids)

    @Test
    fun `facades and a carrier are generated, compile, and read a config`() {
        val output = generate(mapOf("com.example.greeting.xdl" to config))
        // The output is seven files under com/example/greeting plus one carrier named after the
        // plugin id com.example.greeting.
        assertEquals(
            listOf("Channel", "Greeting", "Loud", "Mood", "Named", "Person", "Target").map { "com/example/greeting/$it.java" } +
                "xdl/generated/plugins/ComExampleGreetingPlugin.java",
            output.javaFiles.keys.sorted(),
        )
        assertEquals(5, output.facadeCount)
        val java = File("sample/src/main/java")
        // The sample's Java sources are keyed by their path relative to sample/src/main/java, the
        // same form the generated files use.
        val loader = compileJava(output.javaFiles + java.walkTopDown().filter { it.isFile }.associate { it.relativeTo(java).path to it.readText() })

        val registry = (SchemaRegistry.build(schemas) as RegistryBuildResult.Built).registry
        val file = (Parser.parse("c.xdl", "greeting { message \"hi\" target \"team\" mood: :excited }") as ParseResult.Valid).file
        // The config does not write times, so the facade later reads the schema default.
        val definition = Evaluator.evaluate(registry, file, xdl.text.SourceMap("")).definition!!
        val providers = ProjectBuilder.builder().build().providers
        val greeting = loader.loadClass("com.example.greeting.Greeting")
            .getMethod("from", ConfigurationNode::class.java, ProviderFactory::class.java)
            .invoke(null, EffectiveValueNode(definition.record), providers)
        // Each accessor returns a Provider, and isAccessible is set before the accessor is invoked
        // reflectively.
        fun read(name: String) = (greeting.javaClass.getMethod(name).apply { isAccessible = true }.invoke(greeting) as Provider<*>).get()
        assertEquals("hi", read("message"))
        assertEquals(1, read("times"))
        // The symbol :excited reads back as a value whose string form is excited.
        assertEquals("excited", read("mood").toString())
        // The string "team" written for the union target lands in its string branch.
        assertEquals("StringBranch[value=team]", read("target").toString())
    }

    /**
     * Returns the message of the expected CodegenException; any other outcome fails the test.
     */
    private fun failure(configs: Map<String, String>, ids: Set<String> = emptySet(), extra: List<NamedSchema> = emptyList()): String =
        assertThrows(CodegenException::class.java) { generate(configs, ids, extra) }.message!!

    @Test
    fun `plugin config errors are located`() {
        assertEquals(
            "a.b.xdl:1:19:plugin id 'com.exampel.base' does not resolve on this plugin's dependency classpath or its sibling configs; did you mean 'com.example.base'?",
            failure(mapOf("a.b.xdl" to "plugin { plugins [\"com.exampel.base\"] }"), setOf("com.example.base")),
        )
        assertEquals(
            "a.b.xdl:1:30:'com.example.1Bad' is not a Java class name: '1Bad' is not a Java identifier",
            failure(mapOf("a.b.xdl" to "plugin { implementationClass \"com.example.1Bad\" }")),
        )
        assertEquals(
            "a.b.xdl:1:26:preset 'cheerful' is defined by plugin 'com.example.greeting', which this plugin does not declare; add it to plugins [ … ] to reference it",
            failure(mapOf("com.example.greeting.xdl" to config, "a.b.xdl" to "plugin { presets [ mine: cheerful { } ] }")),
        )
    }

    @Test
    fun `a root may not take the bootstrap's block name`() {
        assertEquals(
            "mine.xdls:1:26:block name 'plugin' is the Gradle bootstrap's ('xdl.gradle.bootstrap.Settings'); every consuming build writes it, so a plugin root must choose another block name",
            failure(emptyMap(), extra = listOf(NamedSchema("mine.xdls", "package mine root Mine { plugin { } }"))),
        )
    }

    @Test
    fun `doc comments compile whatever they hold and link generated enums`() {
        val docs = NamedSchema("docs.xdls", """
            package org.docs
            /// Kept in C:\users\zoo, or `C:\users`.
            record Files { n: int }
            type Kind = symbol where it in [:a, :b]
            /// Sorted by [Kind], held as [Pick.Kind].
            record Bin { k: Kind }
            type Pick = Kind | int
            """.trimIndent())
        val output = Codegen.generate(listOf(docs), BootstrapSchemas.all(), emptyMap(), emptySet())
        compileJava(output.javaFiles)
        // [Kind] becomes a link to the generated Kind type, and [Pick.Kind] links to Pick's Kind
        // branch, KindBranch.
        assertTrue("/// Sorted by [Kind][Kind], held as [Pick.Kind][Pick.KindBranch]." in output.javaFiles.getValue("org/docs/Bin.java"))
    }
}
