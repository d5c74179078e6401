/*
 * Drives default composition end to end. Contribution configs are parsed and turned into
 * contributions per contributor and layer. These are resolved under an authority order into an
 * environment of default cells plus a preset table. Each result is then checked cell by cell,
 * through its warnings, or by evaluating a user config against it and comparing the dump. All
 * cases share one schema: record `Server` gets `retries` from trait `Tested`, and the `app` block
 * of root `App` holds a list of default rules and a map of presets.
 */
package xdl.defaults

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import xdl.data.ParseResult
import xdl.data.Parser
import xdl.data.ast.ConfigFile
import xdl.eval.ActivationPath
import xdl.eval.ComposedCell
import xdl.eval.DefaultsCell
import xdl.eval.EffectiveDefinitionDumper
import xdl.eval.Evaluator
import xdl.eval.NamedSchema
import xdl.eval.RegistryBuildResult
import xdl.eval.SchemaRegistry
import xdl.text.SourceMap

class DefaultsComposerTest {
    /**
     * Because `Server` is declared `with Tested`, a rule on `Tested` also sets `Server.retries`.
     * That is why the expected cells are keyed `Server.retries`.
     */
    private val registry = (SchemaRegistry.build(listOf(NamedSchema("app.xdls", """
        package acme.app
        trait Tested { retries: int = 0 }
        root App { app { server: Server?, defaults: [default]?, presets: [string: default]? } }
        record Server with Tested { port: int = 80, tags: [string]? }
        """.trimIndent()))) as RegistryBuildResult.Built).registry
    /**
     * This single layer's name is what the expected renderings show in parentheses, as in `8081
     * (plugin)`.
     */
    private val layer = LayerId("plugin")

    private fun file(source: String): ConfigFile = (Parser.parse("x.xdl", source) as ParseResult.Valid).file

    /**
     * The contributor id is the document name without `.xdl`, so warnings and origins show `a.xdl`
     * for contributor `a`.
     */
    private fun contributions(name: String, source: String): List<Contribution> =
        DefaultsComposer.contributionsFor("$name.xdl", file(source), registry, layer, ContributorId(name))

    /**
     * Contributor `a` sets `Server.port` to 8080 and `tags` to `["a"]`, and defines preset `fast`
     * with port 9090.
     */
    private val a = contributions("a", "app { defaults [ Server { port 8080 tags [\"a\"] } ] presets [ fast: Server { port 9090 } ] }")
    /**
     * Contributor `b` disagrees on the port with 8081, appends `"b"` to the tags, sets
     * `Tested.retries` to 3, and defines preset `turbo` on top of `a`'s `fast`.
     */
    private val b = contributions("b", "app { defaults [ Server { port 8081 tags { append [\"b\"] } } Tested { retries 3 } ] presets [ turbo: fast { retries 5 } ] }")
    /**
     * The map says `b` depends on `a`, which ranks `b` above `a` when both set the same cell.
     */
    private val bAboveA = AuthorityOrder.reachability(mapOf(ContributorId("b") to setOf(ContributorId("a"))))

    /** Every scalar cell of a resolution, rendered. */
    private fun cells(resolution: DefaultsResolution): Map<String, String> =
        resolution.environment.nodes().flatMap { (path, node) ->
            node.cells.filterValues { it !is ComposedCell }.map { (name, cell: DefaultsCell) -> "$path.$name" to DefaultsResolutionDumper.renderCellLine(cell, null) }
        }.toMap()

    /**
     * The user config is evaluated with the `"user"` preset resolver and must produce no errors
     * before it is dumped.
     */
    private fun evaluate(resolution: DefaultsResolution, source: String): String {
        val result = Evaluator.evaluate(registry, file(source), SourceMap(source), resolution.environment, resolution.ruleResolver, resolution.presetResolver("user"))
        assertEquals(emptyList<Any>(), result.errors)
        return EffectiveDefinitionDumper.dump(result.definition!!)
    }

    @Test
    fun `a dependent contributor's rule wins and the environment fills the config`() {
        val resolution = DefaultsComposer.resolve(a + b, Layers.single(layer), bAboveA, registry)
        assertEquals(emptyList<Any>(), resolution.environment.warnings)
        assertEquals(mapOf("Server.port" to "8081 (plugin)", "Server.retries" to "3 (plugin)"), cells(resolution))
        // The list cell keeps both contributions in order: `a`'s `"a"` first, then `b`'s appended
        // `"b"`. A scalar cell instead takes the higher contributor's value. `retries` is credited
        // to the trait rule.
        assertEquals(
            """
            app (root App)
              server: Server (config)
                port: Int = 8081 (plugin default for record Server)
                tags: [String] (composed)
                  [0]: "a" (a.xdl, plugin)
                  [1]: "b" (b.xdl, plugin)
                retries: Int = 3 (plugin default for trait Tested)

            """.trimIndent(),
            evaluate(resolution, "app { server { } }"),
        )
    }

    @Test
    fun `incomparable contributors that disagree poison the cell with a warning`() {
        // With `AuthorityOrder.NONE`, neither 8080 nor 8081 outranks the other, so the port cell
        // becomes poisoned instead of picking one.
        val resolution = DefaultsComposer.resolve(a + b, Layers.single(layer), AuthorityOrder.NONE, registry)
        assertEquals("(poisoned: a = 8080 vs b = 8081 — incomparable — neither depends on the other)", cells(resolution)["Server.port"])
        val warning = resolution.environment.warnings.single()
        assertEquals("W-DEFAULT-CONFLICT" to "conflicting defaults for property 'port' on record 'Server': a = 8080 and b = 8081 (incomparable — neither depends on the other)",
            warning.code to warning.message)
        // The conflict warning is attributed to `b.xdl`, the document of the second disagreeing
        // contributor in the input order.
        assertEquals("b.xdl", warning.documentName)
    }

    @Test
    fun `a preset refining another reaches the definition`() {
        val resolution = DefaultsComposer.resolve(a + b, Layers.single(layer), bAboveA, registry)
        assertEquals(listOf("fast", "turbo"), resolution.presets.entries().keys.toList())
        // `turbo` inherits port 9090 from `fast` and adds retries 5. The dump credits each value
        // to the preset that set it.
        val dump = evaluate(resolution, "app { server turbo { } }")
        assertEquals(
            listOf("port: Int = 9090 (plugin preset 'fast' for record Server)", "retries: Int = 5 (plugin preset 'turbo' for record Server)"),
            dump.lines().map { it.trim() }.filter { it.startsWith("port") || it.startsWith("retries") },
        )
    }

    @Test
    fun `a preset of an undeclared plugin is a visibility error`() {
        val own = DefaultsComposer.extractPresets("c.xdl", file("app { presets [ mine: fast { } ] }"), registry)
        // When only the plugin's own preset names are visible, using `fast`, which the map says is
        // owned by `a`, is a violation. Adding `fast` to the visible names clears it.
        val errors = presetVisibilityViolations("c.xdl", own, own.presetNamesOf(), mapOf("fast" to "a"), registry)
        assertEquals(
            listOf("preset 'fast' is defined by plugin 'a', which this plugin does not declare; add it to plugins [ … ] to reference it"),
            errors.map { it.message },
        )
        assertEquals(emptyList<Any>(), presetVisibilityViolations("c.xdl", own, setOf("mine", "fast"), mapOf("fast" to "a"), registry))
    }

    @Test
    fun `a more specific head wins within one contributor`() {
        // Both rules come from one contributor, so there is no conflict. The `Server` head beats
        // the `Tested` head, so 2 wins over 1.
        val c = contributions("c", "app { defaults [ Tested { retries 1 } Server { retries 2 } ] }")
        assertEquals("2 (plugin)", cells(DefaultsComposer.resolve(c, Layers.single(layer), AuthorityOrder.NONE, registry))["Server.retries"])
    }

    @Test
    fun `containers fold across layers, higher layers last`() {
        val low = LayerId("base")
        val base = DefaultsComposer.contributionsFor("base.xdl", file("app { defaults [ Server { tags [\"x\", \"y\"] } ] }"), registry, low, ContributorId("base"))
        val top = contributions("p", "app { defaults [ Server { tags { append [\"z\"] remove [\"x\"] } } ] }")
        // The layers are listed lowest first. The `base` rule sets `["x", "y"]`, then the `plugin`
        // rule appends `"z"` and removes `"x"`, which leaves `["y", "z"]`.
        val resolution = DefaultsComposer.resolve(base + top, Layers.of(listOf(low, layer)), AuthorityOrder.NONE, registry)
        val server = registry.resolveRecord(xdl.eval.QName(listOf("acme", "app", "Server")))!!
        val cell = resolution.environment.cellsAt(ActivationPath.of(server)).getValue("tags") as xdl.eval.ListComposedCell
        assertEquals(listOf("y", "z"), cell.fold.elements.map { ((it.value as xdl.eval.EffectivePrimitive).value as xdl.eval.PrimitiveValue.Str).v })
        // The cell's origins record the layers in folding order, lower layer first.
        assertEquals(listOf("base", "plugin"), cell.origins.map { it.layer })
    }

    @Test
    fun `a contribution without a contributor gives way to one with a contributor`() {
        val items = listOf(ContributorId("a") to 1, null to 2)
        // An item with contributor `a` displaces one with a null contributor. On its own, the null
        // item survives.
        assertEquals(listOf(1), maximalAntichain(items, { layer }, { it.first }, Layers.single(layer), AuthorityOrder.NONE).map { it.second })
        assertEquals(listOf(2), maximalAntichain(listOf(null to 2), { layer }, { it.first }, Layers.single(layer), AuthorityOrder.NONE).map { it.second })
    }

    @Test
    fun `a preset reference cycle poisons its members`() {
        // `p1` refines `p2` and `p2` refines `p1`. Both become poisoned with the same cycle text,
        // and only one warning is raised.
        val c = contributions("c", "app { presets [ p1: p2 { }, p2: p1 { } ] }")
        val resolution = DefaultsComposer.resolve(c, Layers.single(layer), AuthorityOrder.NONE, registry)
        val poisoned = resolution.presets.entries().values.map { (it as PoisonedPreset).detail }
        assertEquals(listOf("preset reference cycle: p1 → p2 → p1", "preset reference cycle: p1 → p2 → p1"), poisoned)
        assertEquals(1, resolution.environment.warnings.size)
    }

    @Test
    fun `a poisoned list with a remove that matches nothing keeps its conflict warning`() {
        // Contributor `x`'s remove of `"zz"` matches nothing. The tags cell still disagrees with
        // `y`'s `["y"]`, and exactly one conflict warning must remain.
        val x = contributions("x", "app { defaults [ Server { tags [\"x\"] } Server { tags { remove [\"zz\"] } } ] }")
        val y = contributions("y", "app { defaults [ Server { tags [\"y\"] } ] }")
        val resolution = DefaultsComposer.resolve(x + y, Layers.single(layer), AuthorityOrder.NONE, registry)
        assertEquals(listOf("W-DEFAULT-CONFLICT"), resolution.environment.warnings.map { it.code })
    }
}
