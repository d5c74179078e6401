/*
 * Tests SchemaRegistry.build over named schema texts. A successful build answers lookups for
 * roots, traits, records, extensions and aliases. A failed build returns errors whose offsets are
 * turned into document:line:column through the per-document source maps carried in the result.
 * Warnings about shared root block names are checked on an otherwise valid registry.
 */
package xdl.eval

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import xdl.text.locationPrefix

class SchemaRegistryTest {
    private fun build(vararg sources: Pair<String, String>): RegistryBuildResult =
        SchemaRegistry.build(sources.map { NamedSchema(it.first, it.second) })

    private fun registry(vararg sources: Pair<String, String>): SchemaRegistry =
        (build(*sources) as RegistryBuildResult.Built).registry

    /**
     * Casts to Errors, so a schema set that builds cleanly makes the calling test fail. Each
     * error's loc is resolved against the source map of its own document.
     */
    private fun errors(vararg sources: Pair<String, String>): List<String> {
        val result = build(*sources) as RegistryBuildResult.Errors
        return result.errors.map { "${locationPrefix(it.documentName, result.schemaSourceMaps.getValue(it.documentName).resolve(it.loc))}:${it.message}" }
    }

    /**
     * A shared base package; the other schemas import acme.base to reach it.
     */
    private val base = "base.xdls" to """
        package acme.base
        trait Named { name: string }
        trait Themed { theme: symbol = :light }
        record Circle { r: float }
        record Square { side: float }
        type Shape = Circle | Square
        """.trimIndent()

    @Test
    fun `builds a registry from two schemas and answers lookups`() {
        val registry = registry(
            base,
            "app.xdls" to """
            package acme.app
            import acme.base
            root App with Named & Themed { app { shape: Shape, port: int = 8080, rules: [default], presets: [string: default] } }
            closed record Locked with Themed { }
            extension Shadow for Themed { shadow { blur: int = 2 } }
            type Port = int where it in 1..65535
            """.trimIndent(),
        )
        // app is unique here, so the bare block name and the package-qualified form resolve to the
        // same object.
        val root = registry.resolveRoot("app")!!
        assertSame(root, registry.rootAtTopLevel("acme.app.app"))
        // Own properties come first in declaration order, then trait properties in the order of
        // the with clause: Named, then Themed.
        assertEquals(listOf("shape", "port", "rules", "presets", "name", "theme"), root.rootProperties.map { it.name })
        val named = registry.resolveTrait(QName(listOf("acme", "base", "Named")))!!
        // The root's name property is the very instance held by the trait.
        assertSame(named.properties.single(), root.rootProperties.single { it.name == "name" })
        assertEquals(listOf("Circle", "Square"), (root.rootProperties[0].type as ResolvedUnion).branches.map { renderTypeName(it) })
        val shadow = registry.findExtensionsByBlockName("shadow").single()
        assertEquals(listOf(shadow), registry.extensionsFor(root))
        val locked = registry.resolveRecord(QName(listOf("acme", "app", "Locked")))!!
        // The message has the same shape as the one the evaluator reports for closed records.
        assertEquals("unknown property 'shadow'; extension 'Shadow' cannot be activated on closed record 'Locked'", registry.unknownPropertyMessage("shadow", locked))
        // Among the root properties, 'prot' is closest to 'port'.
        assertEquals("unknown property 'prot'; did you mean 'port'?", registry.unknownPropertyMessage("prot", root))
        assertTrue(registry.typeAliases()[QName(listOf("acme", "app", "Port"))] is ResolvedRefinement)
        assertEquals(listOf(root), registry.scopesWithTrait(named))
        // Locked also uses Themed, so both scopes carry it, the root first.
        assertEquals(listOf(root, locked), registry.scopesWithTrait(registry.traitsWithSimpleName("Themed").single()))
        assertEquals(emptyList<RegistryWarning>(), registry.warnings())
    }

    @Test
    fun `names are checked with suggestions and ambiguity`() {
        assertEquals(
            listOf("a.xdls:2:15:unknown type 'Cirle'; did you mean 'Circle'?"),
            errors(base, "a.xdls" to "import acme.base\nrecord R { c: Cirle }"),
        )
        // Circle exists in both imported packages, so the plain name is rejected and both
        // qualified names are listed.
        assertEquals(
            listOf("c.xdls:3:15:ambiguous name 'Circle': it may be 'acme.base.Circle' or 'other.Circle'"),
            errors(base, "b.xdls" to "package other\nrecord Circle { }", "c.xdls" to "import acme.base\nimport other\nrecord R { c: Circle }"),
        )
        assertEquals(listOf("d.xdls:2:13:'Circle' is a record, not a trait"), errors("d.xdls" to "record Circle { }\nroot A with Circle { a { } }"))
        // Nope is reported once, at the alias, even though A is used twice.
        assertEquals(listOf("g.xdls:2:10:unknown type 'Nope'"), errors("g.xdls" to "package farm\ntype A = Nope\nrecord R { a: A, b: A }"))
    }

    @Test
    fun `schema rules give located errors`() {
        // One document collects four independent errors, one per line, in source order.
        assertEquals(
            listOf(
                "e.xdls:1:21:default value of property 'n' does not match its type 'Int'",
                "e.xdls:2:26:'matches' applies to strings, not 'Int'",
                "e.xdls:3:15:'default' can only be used as '[default]' or '[K: default]'",
                "e.xdls:4:6:type alias 'Loop' refers to itself",
            ),
            errors(
                "e.xdls" to "record A { n: int = \"x\" }\ntype Code = int where it matches \"[a-z]\"\nrecord B { r: default }\ntype Loop = [Loop]",
            ),
        )
        // dropLast(1) removes the closing brace, so the parser reaches end of input at column 15,
        // where a type is expected.
        assertEquals(listOf("f.xdls:1:15:expected a type, got 'end of input'"), errors("f.xdls" to "record A { a: }".dropLast(1)))
    }

    @Test
    fun `roots sharing a block name are each warned about`() {
        // Two packages each declare a root with block name app.
        val registry = registry("a.xdls" to "package a\nroot X { app { } }", "b.xdls" to "package b\nroot Y { app { } }")
        // With two candidates the bare name resolves to nothing; only the package-qualified a.app
        // is found.
        assertNull(registry.resolveRoot("app"))
        assertEquals("a.app", registry.qualifiedBlockNameOf(registry.rootAtTopLevel("a.app")!!))
        val warnings = registry.warnings()
        // There is one warning per declaring document, and both carry the same code.
        assertEquals(listOf("a.xdls", "b.xdls"), warnings.map { it.documentName })
        assertEquals(setOf("W-ROOT-BLOCK-NAME-SHARED"), warnings.map { it.code }.toSet())
        assertEquals(
            "root block name 'app' is declared by 'a.X' (at a.xdls:2:6) and 'b.Y' (at b.xdls:2:6); a config must name it with its package",
            warnings[0].message,
        )
    }
}
