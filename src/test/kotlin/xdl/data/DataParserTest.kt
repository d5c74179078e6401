/*
 * Tests the data parser two ways: a valid config is parsed and its tree checked value by value,
 * and invalid inputs must each yield one error, rendered as `c.xdl:line:column:message`. The
 * helpers cast the result to `ParseResult.Valid` or `ParseResult.Invalid`, so a result of the
 * other kind fails the test with a cast error, not an assertion.
 */
package xdl.data

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import xdl.data.ast.AnonymousBlock
import xdl.data.ast.BoolValue
import xdl.data.ast.ConfigFile
import xdl.data.ast.FloatValue
import xdl.data.ast.IdentifierValue
import xdl.data.ast.IntValue
import xdl.data.ast.ListValue
import xdl.data.ast.MapValue
import xdl.data.ast.NamedBlock
import xdl.data.ast.StringValue
import xdl.data.ast.SymbolValue
import xdl.data.ast.headText
import xdl.text.locationPrefix

class DataParserTest {
    private fun parse(source: String): ConfigFile = (Parser.parse("c.xdl", source) as ParseResult.Valid).file

    /**
     * `single()` makes the test fail when the parser reports no error or more than one, so each
     * input here must stop at exactly one problem.
     */
    private fun error(source: String): String {
        val invalid = Parser.parse("c.xdl", source) as ParseResult.Invalid
        val e = invalid.errors.single()
        // Locates the error through the result's own source map, whose lines and columns are
        // 1-based, and puts the message after the location.
        return "${locationPrefix("c.xdl", invalid.sourceMap.resolve(e.loc))}:${e.message}"
    }

    @Test
    fun `parses a config into its tree`() {
        // `trimIndent` strips the common indent, so each line starts at column 1. The source mixes
        // the three separators (space, `:`, `=`), commas between properties, and a trailing comma
        // in a list.
        val file = parse(
            """
            // ignored
            /// Local settings
            acme.app.app {
              name "demo\t1"
              port: 9090, debug = true
              ratio -0.25
              mode: :dev
              tags ["a", "b",]
              limits [:cpu: 4, "mem": 512]
              empty [:]
              server { host "localhost" }
              shape Circle { r 1.5 }
              defaults [
                /// Every module
                /// is strict.
                Module & Tested { flags { append ["-Werror"] } }
              ]
              presets [base-ui: Module { jvm 21 }]
            }
            """.trimIndent(),
        )
        val body = file.bodies.single()
        assertEquals("acme.app.app", headText(body.head))
        // Only the `///` line becomes the doc comment, with its marker and one space removed. The
        // plain `//` line before it is dropped.
        assertEquals("Local settings", body.docComment?.text)
        // `associate` keeps the last value for a repeated name, so every property name in the
        // source is distinct.
        val values = body.properties.associate { it.name.name to it.value }
        assertEquals("demo\t1", (values["name"] as StringValue).value)
        assertEquals(9090L, (values["port"] as IntValue).value)
        assertEquals(true, (values["debug"] as BoolValue).value)
        assertEquals(-0.25, (values["ratio"] as FloatValue).value)
        assertEquals("dev", (values["mode"] as SymbolValue).value)
        assertEquals(listOf("a", "b"), (values["tags"] as ListValue).elements.map { (it as StringValue).value })
        val limits = values["limits"] as MapValue
        // Map keys can be symbols (`:cpu`) or strings (`"mem"`). Each key is read through
        // whichever type it has.
        assertEquals(listOf("cpu", "mem"), limits.entries.map { (it.key as? SymbolValue)?.value ?: (it.key as StringValue).value })
        // `[:]` parses as an empty map, not as a list.
        assertEquals(emptyList<Any>(), (values["empty"] as MapValue).entries)
        assertEquals("host", (values["server"] as AnonymousBlock).properties.single().name.name)
        assertEquals("Circle", (values["shape"] as NamedBlock).simpleName?.name)
        val rule = (values["defaults"] as ListValue).elements.single() as NamedBlock
        assertEquals("Module & Tested", headText(rule.head))
        // Two consecutive `///` lines join into one text with `\n`.
        assertEquals("Every module\nis strict.", rule.docComment?.text)
        val preset = (values["presets"] as MapValue).entries.single()
        // An unquoted key such as `base-ui` may contain a hyphen and parses as an identifier.
        assertEquals("base-ui", (preset.key as IdentifierValue).name)
    }

    @Test
    fun `errors are located at their token or at the end of input`() {
        assertEquals("c.xdl:2:9:unexpected end of input; expected '}'", error("app {\n  port 1"))
        // The `:` sits at offset 16 of the line, which is column 17.
        assertEquals("c.xdl:1:17:unexpected ':' in a list", error("app { tags [1, 2: 3] }"))
        // Column 12 is the string's opening quote, not the bad `\q` inside it.
        assertEquals("c.xdl:1:12:invalid escape sequence '\\q' in string literal", error("app { name \"a\\q\" }"))
        assertEquals("c.xdl:1:12:expected a value, got '?'", error("app { name ? }"))
        // Column 22 is the `2` after the key `"b"`, the token that stands where `:` was expected.
        assertEquals("c.xdl:1:22:expected ':' after map key", error("app { m [\"a\": 1, \"b\" 2] }"))
    }
}
