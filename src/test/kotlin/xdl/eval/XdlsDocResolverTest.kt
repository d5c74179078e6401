/*
 * Tests doc-comment references in schema text. XdlsDocResolver resolves bracketed names in ///
 * comments against a registry built from this schema plus two others. It reports unresolved and
 * ambiguous names as warnings, and resolveAt returns every reference of the comment at a cursor
 * offset. The last two tests exercise DocMarkdownEscaper and DocReferenceScanner directly.
 */
package xdl.eval

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import xdl.gradleplugin.internal.DocMarkdownEscaper
import xdl.schema.ParseResult
import xdl.schema.Parser
import xdl.text.DocReferenceScanner
import xdl.text.locationPrefix

class XdlsDocResolverTest {
    /**
     * Both x and y declare Server, and the main schema imports both, so a bare [Server] cannot
     * pick one.
     */
    private val others = listOf(NamedSchema("x.xdls", "package x\nrecord Server { }"), NamedSchema("y.xdls", "package y\nrecord Server { }"))
    private val source = """
        package app
        import x
        import y
        /// Holds a [port] and a [Host];
        /// see [Srever], [Server], [{root:app}] and `[not a ref]`.
        root App { app { port: int, host: Host } }
        record Host { }
        """.trimIndent()

    /**
     * The same source is parsed for its syntax tree and source map and is also built into the
     * registry.
     */
    private val parsed = (Parser.parse("a.xdls", source) as ParseResult.Valid)
    private val registry = (SchemaRegistry.build(others + NamedSchema("a.xdls", source)) as RegistryBuildResult.Built).registry

    @Test
    fun `unresolved and ambiguous references are located warnings`() {
        // port, Host and {root:app} resolve, and the backticked [not a ref] is not read as a
        // reference, so only two warnings remain.
        val warnings = XdlsDocResolver(registry).warningsFor("a.xdls", parsed.file, parsed.sourceMap)
        assertEquals(
            listOf(
                "a.xdls:5:9:W-DOC-UNRESOLVED:unresolved doc reference 'Srever'; did you mean 'Server'?",
                "a.xdls:5:19:W-DOC-AMBIGUOUS:ambiguous doc reference 'Server'; defined in 'x', 'y'",
            ),
            warnings.map { "${locationPrefix(it.documentName, parsed.sourceMap.resolve(it.loc))}:${it.code}:${it.message}" },
        )
    }

    @Test
    fun `resolveAt gives the targets of the comment under the cursor`() {
        // The offset of [Host] lies on the first comment line, yet all five references from both
        // /// lines are returned, in order.
        val references = XdlsDocResolver(registry).resolveAt("a.xdls", parsed.file, parsed.sourceMap, source.indexOf("[Host]"))
        assertEquals(
            listOf("port" to 1, "Host" to 1, "Srever" to 1, "Server" to 1, "{root:app}" to 1),
            references.map { it.site.name to it.segments.size },
        )
        val port = (references[0].resolution as DocResolution.Resolved).target as DocTarget.Property
        assertEquals(QName(listOf("app", "App")) to "port", port.ownerQName to port.name)
        assertEquals(DocTarget.Decl(QName(listOf("app", "Host")), DocDeclKind.Record), (references[1].resolution as DocResolution.Resolved).target)
        // The {root:app} form names the root declaration App.
        assertEquals(DocTarget.Decl(QName(listOf("app", "App")), DocDeclKind.Root), (references[4].resolution as DocResolution.Resolved).target)
        // loc and endLoc are offsets into source that cover the name without its brackets.
        assertEquals("Host", source.substring(references[1].segments[0].loc, references[1].segments[0].endLoc))
    }

    @Test
    fun `the escaper rewrites references and escapes the rest`() {
        // The callback receives each reference site and returns its replacement text, or null to
        // leave it unresolved.
        val escaped = DocMarkdownEscaper.escape("See [Server], [a b] and `[x]`.\n@since {@code y}") { site ->
            if (site.path == "Server") "[Server][app.Server]" else null
        }
        // The unresolved [a b] is escaped with a backslash, the code span is kept as written, and
        // @ becomes &#64; even inside {@code}.
        assertEquals("See [Server][app.Server], \\[a b] and `[x]`.\n&#64;since {&#64;code y}", escaped)
    }

    @Test
    fun `a reference link is a link as a whole`() {
        val text = "see [the guide][A] and [A]"
        // [the guide][A] is one link, so its [A] is not a separate reference; only the final [A]
        // is found.
        assertEquals(listOf(text.lastIndexOf("[A]")), DocReferenceScanner.scan(text).map { it.start })
    }
}
