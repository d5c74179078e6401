/*
 * Tests the evaluator end to end. A fixed schema registry is built once, config text is parsed and
 * evaluated against it, and the resulting effective definition is checked through
 * EffectiveDefinitionDumper output or its property tree. Errors are rendered as "offset:message",
 * where the offset is a character index into the config text. Later tests put a
 * DefaultsEnvironment under the config, either built by hand from list, map and poisoned cells or
 * produced by DefaultsComposer from a second schema, to check how config operations fold over
 * defaults and how provenance is reported.
 */
package xdl.eval

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import xdl.data.Parser
import xdl.data.ParseResult
import xdl.data.ast.ConfigFile
import xdl.defaults.AuthorityOrder
import xdl.defaults.ContributorId
import xdl.defaults.DefaultsComposer
import xdl.defaults.LayerId
import xdl.defaults.Layers
import xdl.defaults.presetResolver

class EvaluatorTest {
    /**
     * The cast to Built holds only while the schema text has no errors; a schema error throws
     * while the test instance is being constructed, so every test in the class fails.
     */
    private val registry = (SchemaRegistry.build(listOf(NamedSchema("app.xdls", """
        package acme.app
        trait Themed { theme: symbol = :light }
        root App with Themed { app {
          name: string
          port: Port = 8080
          debug: bool?
          tags: [string]
          limits: [string: int]?
          shape: Shape
          server: Server?
          servers: [string: Server]?
        } }
        type Port = int where it in 1..65535
        type Shape = Circle | Square | int
        record Circle { r: float }
        record Square { side: float }
        closed record Server { host: string, tls: bool = false }
        extension Shadow for Themed { shadow { blur: int = 2 } }
        """.trimIndent()))) as RegistryBuildResult.Built).registry
    /**
     * Block name "app" is unique in this registry, so resolveRoot finds it; this root is the key
     * of every hand-built defaults map below.
     */
    private val app = registry.resolveRoot("app")!!

    /**
     * Casting to Valid makes a syntax error in a test config throw here rather than show up as an
     * evaluation error.
     */
    private fun config(source: String): ConfigFile = (Parser.parse("c.xdl", source) as ParseResult.Valid).file

    /**
     * The SourceMap is built from the same text as the parsed config, so error offsets index into
     * source.
     */
    private fun evaluate(source: String, defaults: DefaultsEnvironment = DefaultsEnvironment.EMPTY): EvaluationResult =
        Evaluator.evaluate(registry, config(source), xdl.text.SourceMap(source), defaults)

    private fun errors(source: String): List<String> = evaluate(source).errors.map { "${it.loc}:${it.message}" }

    @Test
    fun `a valid config gives its definition and dump`() {
        // The config writes every property except theme, which takes its trait default, and
        // activates the Shadow extension through its block.
        val result = evaluate(
            """
            acme.app.app {
              name "demo"
              port 9090
              tags ["a", "b"]
              limits ["cpu": 4]
              shape Circle { r 1 }
              server { host "localhost" }
              shadow { blur 3 }
            }
            """.trimIndent(),
        )
        assertEquals(emptyList<EvalError>(), result.errors)
        // The dump lists own properties in declaration order, then trait properties, then
        // extension blocks. The int 1 written for a float field comes out as 1.0, and unwritten
        // fields are marked (default).
        assertEquals(
            """
            app (root App)
              name: String = "demo" (config)
              port: Port = 9090 (config)
              tags: [String] (config)
                "a"
                "b"
              limits: [String: Int] (config)
                "cpu": 4
              shape: Shape = Circle (config)
                r: Float = 1.0 (config)
              server: Server (config)
                host: String = "localhost" (config)
                tls: Bool = false (default)
              theme: Symbol = :light (default)
              shadow (extension Shadow)
                blur: Int = 3 (config)

            """.trimIndent(),
            EffectiveDefinitionDumper.dump(result.definition!!),
        )
        // A plain 7 for the union Shape picks its int branch, so the dump prefixes the branch
        // name, as in "Int 7".
        assertEquals("shape: Shape = Int 7 (config)\n", EffectiveDefinitionDumper.dumpProperty(
            evaluate("app { name \"x\" tags [] shape 7 }").definition!!.record.properties.single { it.name == "shape" },
        ))
    }

    @Test
    fun `a bad config gives located errors and no definition`() {
        // 11 is the offset of the value 1 after "app { name ", so a type error points at the value
        // rather than at the property name.
        val bad = evaluate("app { name 1 tags [] shape 3 }")
        assertNull(bad.definition)
        assertEquals(listOf("11:'name' expects String, got Int"), bad.errors.map { "${it.loc}:${it.message}" })
        // A misspelt name gives a suggestion at its own offset 6 and also leaves the required name
        // unwritten, which is reported at offset 0, the root block.
        assertEquals(listOf("6:unknown property 'nme'; did you mean 'name'?", "0:missing required property 'name' in root 'app'"),
            errors("app { nme \"x\" tags [] shape 3 }"))
        // This is the refinement check: offset 20 is the value 0, which lies outside 1..65535.
        assertEquals(listOf("20:value of 'port' violates 'Port': 0 is not in 1..65535"), errors("app { name \"x\" port 0 tags [] shape 3 }"))
        // seed and reset exclude each other, and the error sits at offset 38, the second operation
        // written, not the first.
        assertEquals(listOf("38:at most one of 'seed', 'reset' and 'restrict' may be written"), errors("app { name \"x\" shape 3 tags { seed [] reset [] } }"))
        // Server is closed, so the shadow block is rejected even though Shadow extends Themed;
        // offset 49 is the block name.
        assertEquals(
            listOf("49:unknown property 'shadow'; extension 'Shadow' cannot be activated on closed record 'Server'"),
            errors("app { name \"x\" tags [] shape 3 server { host \"h\" shadow { } } }"),
        )
        // Triangle, at offset 29, is declared nowhere, and the message is phrased against the
        // record branches of Shape.
        assertEquals(listOf("29:'Triangle' is not a record branch of 'Shape'"), errors("app { name \"x\" tags [] shape Triangle { } }"))
        // Root block names also get suggestions; offset 0 is the start of "ap".
        assertEquals(listOf("0:unknown root block 'ap'; did you mean 'app'?"), errors("ap { }"))
    }

    @Test
    fun `selected regions and standalone bodies`() {
        // Only the shadow region is evaluated, so neither the misspelt nme nor the missing name is
        // reported, and no properties come out. An empty SourceMap is enough here because no error
        // is expected.
        val only = Evaluator.evaluateSelectingNested(registry, config("app { shadow { } nme 1 }"), xdl.text.SourceMap(""), setOf("shadow"))
        assertEquals(emptyList<EvalError>(), only.errors)
        assertEquals(listOf("shadow"), only.definition!!.record.activeExtensions.map { it.blockName })
        assertTrue(only.definition!!.record.properties.isEmpty())
        // bodyEvaluator evaluates single values outside any root, against a type that the caller
        // supplies.
        val body = Evaluator.bodyEvaluator(registry)
        val value = config("x { v { side 2 } }").bodies.single().properties.single().value
        // A block holding only side evaluates against the Shape alias as its Square branch.
        assertEquals("Square", renderTypeName(body.evaluateStandalone(value, registry.typeAliases().getValue(QName(listOf("acme", "app", "Shape"))))!!.type))
        val ops = config("x { v { prepend [\"a\"] remove [\"b\"] } }").bodies.single().properties.single().value
        // Against a list type, a block of prepend and remove is read as a list descriptor with one
        // element in each, not flagged as a config descriptor.
        val descriptor = body.extractListDescriptor(ops, ResolvedList(ResolvedPrimitive(PrimitiveKind.String)))!!
        assertEquals(listOf(1, 1, false), listOf(descriptor.prepend.size, descriptor.remove.size, descriptor.isConfigDescriptor))
        // The same block against Int gives null; the type error is kept on the evaluator and read
        // back through takeErrors, under the property name 'value'.
        assertNull(body.evaluateStandalone(ops, ResolvedPrimitive(PrimitiveKind.Int)))
        assertEquals(listOf("'value' expects Int, got a block"), body.takeErrors().map { it.message })
    }

    /**
     * Gives the origin for hand-built cells. The document name fills every name slot, and the dump
     * prints it next to the layer "team".
     */
    private fun origin(doc: String) = ContainerOrigin(doc, 0, 1, "team", doc, scope = ScopeKey.Root("app"), contributor = doc)

    /**
     * Builds a string element for hand-built descriptors; its position is never checked.
     */
    private fun str(v: String) = EffectivePrimitive(PrimitiveValue.Str(v), ResolvedPrimitive(PrimitiveKind.String), 0, 1)

    @Test
    fun `config operations fold over a defaults cell`() {
        // The defaults layer seeds tags with [a, b], and foldList gives the cell its folded value.
        val seed = ListDescriptor(SeedOp.SEED, listOf(str("a"), str("b")))
        val cell = ListComposedCell(listOf(origin("base.xdl")), listOf(seed), foldList(listOf(seed)), null)
        val env = DefaultsEnvironment.of(mapOf(app to mapOf("tags" to cell)), emptyList())
        // The config appends c and removes a on top of the seed. The result is [b, c], and the
        // removed a stays visible with both who added it and who removed it.
        val result = evaluate("app { name \"x\" shape 3 tags { append [\"c\"] remove [\"a\"] } }", env)
        val tags = EffectiveDefinitionDumper.dumpProperty(result.definition!!.record.properties.single { it.name == "tags" })
        assertEquals(
            """
            tags: [String] (composed)
              [0]: "b" (base.xdl, team)
              [1]: "c" (config)
              removed: "a" (removed by config; added by base.xdl, team)

            """.trimIndent(),
            tags,
        )
        // Without a tags block in the config, the seeded list is used as it is.
        val untouched = evaluate("app { name \"x\" shape 3 }", env).definition!!.record.properties.single { it.name == "tags" }
        assertEquals(listOf("a", "b"), (untouched.value as EffectiveSequence).values.map { ((it as EffectivePrimitive).value as PrimitiveValue.Str).v })
    }

    @Test
    fun `map operations fold over a defaults cell and record values take their schema defaults`() {
        val int = ResolvedPrimitive(PrimitiveKind.Int)
        // Local helper that wraps an int map value as a scalar contribution.
        fun num(v: Long) = MapValueContribution.Scalar(EffectivePrimitive(PrimitiveValue.Int(v), int, 0, 1))
        val seed = MapDescriptor(SeedOp.SEED, listOf(str("x") to num(1), str("y") to num(2)))
        val cell = MapComposedCell(listOf(origin("base.xdl")), listOf(seed), foldMap(listOf(seed)), null)
        val env = DefaultsEnvironment.of(mapOf(app to mapOf("limits" to cell)), emptyList())
        // The defaults map is {x: 1, y: 2}; the config puts z and removes x, leaving keys y then
        // z. servers is written only in the config, yet its record value still receives tls =
        // false from the schema.
        val record = evaluate("app { name \"x\" tags [] shape 3 limits { put [\"z\": 3] remove [\"x\"] } servers [\"a\": { host \"h\" }] }", env).definition!!.record
        val limits = record.properties.single { it.name == "limits" }.value as EffectiveAssociation
        assertEquals(listOf("y", "z"), limits.keys.map { ((it as EffectivePrimitive).value as PrimitiveValue.Str).v })
        assertEquals(
            "servers: [String: Server] (config)\n  \"a\": Server\n    host: String = \"h\" (config)\n    tls: Bool = false (default)\n",
            EffectiveDefinitionDumper.dumpProperty(record.properties.single { it.name == "servers" }),
        )
    }

    @Test
    fun `a poisoned cell becomes a poisoned value`() {
        val contributors = listOf(PoisonContributor("a.xdl", "a.xdl", 0, 1, "1"), PoisonContributor("b.xdl", "b.xdl", 0, 1, "2"))
        // The poisoned cell names two contributors whose values for port conflict. Evaluation
        // still succeeds, and because the config does not write port, the property gets a poison
        // value in place of the schema default 8080.
        val env = DefaultsEnvironment.of(mapOf(app to mapOf("port" to PoisonedCell("port", contributors, "incomparable"))), emptyList())
        val port = evaluate("app { name \"x\" tags [] shape 3 }", env).definition!!.record.properties.single { it.name == "port" }
        assertTrue(port.value is EffectivePoison)
        // The dump names both conflicting documents.
        assertEquals("port: Port (poisoned: a.xdl vs b.xdl)\n", EffectiveDefinitionDumper.dumpProperty(port))

        // A poisoned list stays poisoned unless the config resets it.
        val poison = ContainerPoison(contributors, "incomparable", "a.xdl", 0, 1)
        // ListFoldResult.POISONED together with a ContainerPoison marks the defaults list itself
        // as conflicting.
        val listCell = ListComposedCell(emptyList(), emptyList(), ListFoldResult.POISONED, poison)
        val listEnv = DefaultsEnvironment.of(mapOf(app to mapOf("tags" to listCell)), emptyList())
        fun tags(config: String) = evaluate(config, listEnv).definition!!.record.properties.single { it.name == "tags" }.value
        assertTrue(tags("app { name \"x\" shape 3 }") is EffectivePoison)
        assertTrue(tags("app { name \"x\" shape 3 tags { append [\"b\"] } }") is EffectivePoison)
        // reset discards the conflicting defaults and yields exactly the written [z].
        assertEquals(listOf("z"), (tags("app { name \"x\" shape 3 tags { reset [\"z\"] } }") as EffectiveSequence).values.map { ((it as EffectivePrimitive).value as PrimitiveValue.Str).v })
    }

    /**
     * A second registry for the tests that go through DefaultsComposer. ratio is a float with an
     * int default, kind is a union with an int default, and defaults: [default] is the list in
     * which a config writes rules.
     */
    private val shop = (SchemaRegistry.build(listOf(NamedSchema("shop.xdls", """
        package shop.core
        root Store { store {
          title: string
          ratio: float = 2
          kind: Kind = 7
          aisles: [string]?
          barns: [string: Barn]?
          owner: Person?
          defaults: [default]?
        } }
        type Kind = int | string
        record Person { name: string, age: int = 30 }
        record Barn { size: int, animals: [string]? }
        extension Badge for Person { badge { level: int = 1 } }
        """.trimIndent()))) as RegistryBuildResult.Built).registry

    /** The property [name] of [source] evaluated over the defaults layer of one contributor writing [rules]. */
    private fun store(source: String, rules: String, name: String): EffectiveProperty {
        // The rules are written inside the defaults list of a store config and become
        // contributions of contributor base in layer team.
        val contributions = DefaultsComposer.contributionsFor("base.xdl", config("store { title \"r\" defaults [ $rules ] }"), shop, LayerId("team"), ContributorId("base"))
        // With one layer and no authority order, the single contributor's rules resolve without
        // competition.
        val resolution = DefaultsComposer.resolve(contributions, Layers.single(LayerId("team")), AuthorityOrder.NONE, shop)
        // The resolution's environment, its rule resolver and its preset resolver for "user" are
        // passed together to evaluate the source config.
        val result = Evaluator.evaluate(shop, config(source), xdl.text.SourceMap(source), resolution.environment, resolution.ruleResolver, resolution.presetResolver("user"))
        // Every caller therefore also asserts that evaluation produced no errors.
        assertEquals(emptyList<EvalError>(), result.errors)
        return result.definition!!.record.properties.single { it.name == name }
    }

    @Test
    fun `a schema default is converted and takes its branch as a written literal`() {
        // The int default 2 of a float property is converted to 2.0.
        assertEquals("ratio: Float = 2.0 (default)\n", EffectiveDefinitionDumper.dumpProperty(store("store { title \"a\" }", "", "ratio")))
        // The default 7 of Kind = int | string picks the int branch and is shown as "Int 7", the
        // same as a 7 written in a config.
        assertEquals("kind: Kind = Int 7 (default)\n", EffectiveDefinitionDumper.dumpProperty(store("store { title \"a\" }", "", "kind")))
    }

    @Test
    fun `a lone list takes its origin's provenance`() {
        // aisles is written only by the rule, so the whole list takes its origin's provenance,
        // Provenance.UserDefault.
        assertTrue(store("store { title \"a\" }", "Store { aisles [\"x\"] }", "aisles").provenance is Provenance.UserDefault)
    }

    @Test
    fun `a partial record in a map lacks a required property only when no level writes it`() {
        // The rule gives barn red a size of 5, and the config puts red again with only animals.
        // The record merges both levels, so size is present and no missing-required error arises.
        val barns = store("store { title \"a\" barns { put [\"red\": { animals [\"pig\"] }] } }", "Store { barns [\"red\": { size 5 }] }", "barns")
        val red = (barns.value as EffectiveAssociation).values.single() as EffectiveRecord
        // The names come out in Barn's declaration order, size before animals.
        assertEquals(listOf("size", "animals"), red.properties.map { it.name })
    }

    @Test
    fun `an extension a rule activates reaches a record the way its cells do`() {
        // The config writes only name for owner. The two Person rules add age 44 and activate the
        // badge extension on the same record.
        val owner = store("store { title \"a\" owner { name \"Lee\" } }", "Person { age 44 } Person { badge { level 3 } }", "owner").value as EffectiveRecord
        assertEquals("44", renderPrimitiveLiteral((owner.properties.single { it.name == "age" }.value as EffectivePrimitive).value))
        assertEquals(listOf("badge"), owner.activeExtensions.map { it.blockName })
    }
}
