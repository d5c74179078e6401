/*
 * Tests the Gradle reaction runtime against the sample schemas. Codegen generates Java facades and
 * plugin carriers, which are compiled together with hand-written reaction classes.
 * ReactionRegistry then scans a carrier, and ReactionDispatcher feeds an evaluated definition
 * through the bound reactions. Other tests check that a stateful reaction is rejected, that a
 * carrier exposes its plugin defaults, and that a poisoned value cannot be wrapped.
 */
package xdl.gradle

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import xdl.data.ParseResult
import xdl.data.Parser
import xdl.eval.EffectiveDefinition
import xdl.eval.EffectivePoison
import xdl.eval.Evaluator
import xdl.eval.NamedSchema
import xdl.eval.PoisonContributor
import xdl.eval.PrimitiveKind
import xdl.eval.QName
import xdl.eval.RegistryBuildResult
import xdl.eval.ResolvedPrimitive
import xdl.eval.SchemaRegistry
import xdl.gradle.defaults.PluginContributions
import xdl.gradle.reaction.EffectiveValueNode
import xdl.gradle.reaction.ReactionDispatcher
import xdl.gradle.reaction.ReactionRegistry
import xdl.gradle.reaction.ReflectiveFacadeBinder
import xdl.gradleplugin.Codegen
import xdl.sample.compileJava
import xdl.sample.gradleProject

/**
 * The path is read relative to the working directory, so these tests depend on running from the
 * directory that holds sample/.
 */
private val schemas = File("sample/src/main/xdl").listFiles()!!.filter { it.name.endsWith(".xdls") }.map { NamedSchema(it.name, it.readText()) }

class ReactionRuntimeTest {
    /**
     * The registry is rebuilt on every call and evaluated with no defaults environment, so plugin
     * defaults such as times 3 do not apply.
     */
    private fun definition(config: String): EffectiveDefinition {
        val registry = (SchemaRegistry.build(schemas) as RegistryBuildResult.Built).registry
        val file = (Parser.parse("c.xdl", config) as ParseResult.Valid).file
        return Evaluator.evaluate(registry, file, xdl.text.SourceMap(config)).definition!!
    }

    @Test
    fun `bound reactions receive facades of the evaluated records, pass by pass`() {
        val seen = ArrayList<String>()
        val unhandled = ArrayList<QName>()
        // The context object handed to dispatch is the seen list, and each reaction appends one
        // line to it.
        Recording.dispatcher(unhandled::add).dispatch(seen, definition("greeting { message \"hi\" target Person { name \"Ada\" } loud { } }"))
        // times reads as 1 because no plugin defaults are applied here. The Person reaction reads
        // its enclosing Greeting's message through scope.ancestor.
        assertEquals(listOf("greeting hi x1", "person Ada in hi"), seen)
        // The loud block activates Loud, which no bound reaction handles, so its qualified name
        // goes to the unhandled callback.
        assertEquals(listOf(QName(listOf("com", "example", "greeting", "Loud"))), unhandled)
    }

    @Test
    fun `a stateful reaction is rejected`() {
        // Scanning the stateful carrier fails because Counting keeps an instance field.
        val failure = assertThrows(IllegalStateException::class.java) { ReactionRegistry.scan(Recording.loader.loadClass("xdl.generated.plugins.ComExampleStatefulPlugin")) }
        assertEquals(
            "carrier xdl.generated.plugins.ComExampleStatefulPlugin binds reaction com.example.greeting.Counting, which declares instance field 'count' " +
                "— reactions must be stateless: make the field static, or compute the value inside on()",
            failure.message,
        )
    }

    @Test
    fun `carriers give their plugin defaults as universe entries`() {
        val carrier = Recording.loader.loadClass("xdl.generated.plugins.ComExampleRecordingPlugin")
        // Starts from empty composition data and adds the carrier's extracted plugin defaults. The
        // single entry carries the plugin id, the defaults and presets as written text, and the
        // ids of the plugins it depends on.
        val entry = UniverseCompositionData(emptyList(), emptyList(), emptyList(), emptyList())
            .withPluginDefaults(PluginContributions.extract(listOf(carrier))).pluginDefaults.single()
        assertEquals(listOf("com.example.recording", "[ Greeting { times 3 } ]", "[ twice: Greeting { times 2 } ]", listOf("com.example.stateful")),
            listOf(entry.pluginId, entry.defaults, entry.presets, entry.dependsOn))
    }

    @Test
    fun `reading a poisoned value throws`() {
        val poison = EffectivePoison(listOf(PoisonContributor("a", "a.xdl", 0, 1), PoisonContributor("b", "b.xdl", 0, 1)), "incomparable", ResolvedPrimitive(PrimitiveKind.Int), 0, 1)
        // Constructing the node is enough to throw; no getter has to be called.
        val failure = assertThrows(IllegalStateException::class.java) { EffectiveValueNode(poison) }
        assertEquals("reached a poisoned value (a vs b) — materializing it requires resolving the conflict explicitly (incomparable)", failure.message)
    }

    /** The sample's facades with two plugins: one recording what its reactions receive, one with a stateful reaction. */
    private object Recording {
        /**
         * Java sources keyed by relative path. RecordGreeting and RecordPerson append to the
         * ArrayList context, while Counting increments an instance field so that it trips the
         * stateless check.
         */
        private val reactions = mapOf(
            "com/example/greeting/RecordGreeting.java" to """
                package com.example.greeting;
                public class RecordGreeting implements org.gradle.api.xdl.Reaction<Greeting, java.util.ArrayList> {
                    public void on(Greeting g, java.util.ArrayList seen, org.gradle.api.xdl.ReactionScope scope) {
                        seen.add("greeting " + g.message().get() + " x" + g.times().get());
                    }
                }
            """.trimIndent(),
            "com/example/greeting/RecordPerson.java" to """
                package com.example.greeting;
                public class RecordPerson implements org.gradle.api.xdl.Reaction<Person, java.util.ArrayList> {
                    public void on(Person p, java.util.ArrayList seen, org.gradle.api.xdl.ReactionScope scope) {
                        seen.add("person " + p.name().get() + " in " + scope.ancestor(Greeting.class).get().message().get());
                    }
                }
            """.trimIndent(),
            "com/example/greeting/Counting.java" to """
                package com.example.greeting;
                public class Counting implements org.gradle.api.xdl.Reaction<Greeting, Object> {
                    private int count;
                    public void on(Greeting g, Object context, org.gradle.api.xdl.ReactionScope scope) { count++; }
                }
            """.trimIndent(),
        )
        /**
         * Plugin configs keyed by file name. The recording plugin depends on the stateful one,
         * binds the two recording reactions, and contributes one default and one preset.
         */
        private val configs = mapOf(
            "com.example.recording.xdl" to "plugin { plugins [\"com.example.stateful\"] reactions [\"com.example.greeting.RecordGreeting\", \"com.example.greeting.RecordPerson\"]\n" +
                "  defaults [ Greeting { times 3 } ] presets [ twice: Greeting { times 2 } ] }",
            "com.example.stateful.xdl" to "plugin { implementationClass \"com.example.greeting.Counting\" reactions [\"com.example.greeting.Counting\"] }",
        )
        /**
         * Kotlin initialises the object on first use, so generation and compilation run once and
         * the loader is shared by every test that reaches Recording.
         */
        val loader: ClassLoader = compileJava(Codegen.generate(schemas, BootstrapSchemas.all(), configs).javaFiles + reactions)

        fun dispatcher(onUnhandled: (QName) -> Unit): ReactionDispatcher {
            // Only the recording carrier is scanned here, and the scan succeeds, unlike the scan
            // of the stateful carrier above.
            val registry = ReactionRegistry.scan(loader.loadClass("xdl.generated.plugins.ComExampleRecordingPlugin"))
            // A throwaway Gradle project in a fresh temporary directory supplies the
            // ProviderFactory that the facades bind against.
            val providers = gradleProject(kotlin.io.path.createTempDirectory().toFile()).providers
            // The callback's second argument is ignored; only the qualified name is passed on.
            return ReactionDispatcher(registry, ReflectiveFacadeBinder(providers, loader)) { qname, _ -> onUnhandled(qname) }
        }
    }
}
