/*
 * Tests the schema lexer and parser. parse unwraps a valid result into its AST, and error turns an
 * invalid result's single error into the located form file:line:column:message. The cases cover
 * the declaration kinds and their AST shapes, the token stream including comments, keywords that
 * may serve as names, the two readings of a colon, refinement predicates, where a union ends,
 * located errors and the bracket nesting limit.
 */
package xdl.schema

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import xdl.schema.ast.ComparisonOp
import xdl.schema.ast.ComparisonPredicate
import xdl.schema.ast.ExtensionDecl
import xdl.schema.ast.IntLiteral
import xdl.schema.ast.ListType
import xdl.schema.ast.MapType
import xdl.schema.ast.MatchesPredicate
import xdl.schema.ast.PrimitiveKind
import xdl.schema.ast.PrimitiveType
import xdl.schema.ast.RangeMembershipPredicate
import xdl.schema.ast.RecordDecl
import xdl.schema.ast.RefinedType
import xdl.schema.ast.RootDecl
import xdl.schema.ast.SchemaFile
import xdl.schema.ast.SetMembershipPredicate
import xdl.schema.ast.SymbolLiteral
import xdl.schema.ast.TraitDecl
import xdl.schema.ast.TypeAliasDecl
import xdl.schema.ast.TypeRef
import xdl.schema.ast.UnionType
import xdl.schema.ast.packageName
import xdl.text.TextTokenKind
import xdl.text.locationPrefix

class ParserTest {
    /**
     * The cast fails the test with a ClassCastException when the source does not parse.
     */
    private fun parse(source: String): SchemaFile =
        (Parser.parse("t.xdls", source) as ParseResult.Valid).file

    /** The located message of a schema that fails to parse. */
    private fun error(source: String): String {
        val invalid = Parser.parse("t.xdls", source) as ParseResult.Invalid
        // single throws unless there is exactly one error, so each error case also checks that
        // parsing stops at one message.
        val e = invalid.errors.single()
        // The source map turns the error's offset into a line and column for the prefix.
        return "${locationPrefix("t.xdls", invalid.sourceMap.resolve(e.loc))}:${e.message}"
    }

    @Test
    fun `parses a whole schema`() {
        val file = parse(
            """
            package acme.app
            import acme.base.Named
            /// The app.
            /// Two lines.
            closed root App with Named { app {
              port: int = 8080
              debug: bool?
              tags: [string], limits: [string: int]
              mode: Mode = :dev
            } }
            trait Themed { theme: string? }
            record Server with Themed & Named { host: string }
            extension Shadow for Themed { shadow { blur: int = 2 } }
            type Mode = symbol where it in [:dev, :prod]
            type Shape = Circle | /// a square
              Square
            """.trimIndent(),
        )
        assertEquals("acme.app", file.packageName)
        val root = file.decls[0] as RootDecl
        // Two consecutive /// lines merge into one doc whose text joins them with a newline,
        // without the slashes.
        assertEquals(listOf("The app.\nTwo lines."), root.docs.map { it.text })
        assertTrue(root.closed)
        assertEquals("app", root.root.blockName.name)
        val props = root.root.properties
        assertEquals(listOf("port", "debug", "tags", "limits", "mode"), props.map { it.name.name })
        // Integer literals hold a Long.
        assertEquals(8080L, (props[0].defaultValue as IntLiteral).value)
        assertTrue(props[1].optional)
        assertTrue(props[2].type is ListType && props[3].type is MapType)
        // The symbol :dev is stored without its colon.
        assertEquals("dev", (props[4].defaultValue as SymbolLiteral).value)
        assertTrue(file.decls[1] is TraitDecl)
        // Traits after with are joined by & and kept in source order.
        assertEquals(listOf("Themed", "Named"), (file.decls[2] as RecordDecl).traits.map { it.name.parts.single().name })
        assertEquals("shadow", (file.decls[3] as ExtensionDecl).root.blockName.name)
        val mode = (file.decls[4] as TypeAliasDecl).type as RefinedType
        assertEquals(2, (mode.predicate as SetMembershipPredicate).values.size)
        val shape = (file.decls[5] as TypeAliasDecl).type as UnionType
        // A /// comment between | and a branch documents that branch. Here Square has one and
        // Circle has none.
        assertEquals(listOf(emptyList(), listOf("a square")), shape.branches.map { b -> b.docs.map { it.text } })
    }

    @Test
    fun `lexTokens reports tokens and comments in source order`() {
        val src = "record type { // c\n/// d\nrecord: int = 1 }"
        // Each token carries a start offset and a length, so substring gives back its text. Unlike
        // parse, the lexer keeps ordinary comments and doc comments as tokens.
        val tokens = lexTokens(src).map { it.kind to src.substring(it.loc, it.loc + it.length) }
        assertEquals(
            listOf(
                TextTokenKind.Keyword to "record", TextTokenKind.Identifier to "type", TextTokenKind.Punctuation to "{",
                TextTokenKind.Comment to "// c", TextTokenKind.DocComment to "/// d", TextTokenKind.Identifier to "record",
                TextTokenKind.Punctuation to ":", TextTokenKind.PrimitiveType to "int", TextTokenKind.Operator to "=",
                TextTokenKind.IntLiteral to "1", TextTokenKind.Punctuation to "}",
            ),
            tokens,
        )
    }

    @Test
    fun `structural keywords serve as names, reserved ones do not`() {
        // type, record, for and with are accepted as a record name, property names and a type
        // reference.
        val record = parse("record type { record: int, for: [with] }").decls.single() as RecordDecl
        assertEquals("type", record.name.name)
        assertEquals(listOf("record", "for"), record.properties.map { it.name.name })
        assertEquals("with", ((record.properties[1].type as ListType).element as TypeRef).name.parts.single().name)
        // A primitive type name such as int is reserved. Column 8 is where int starts in "record
        // int { }".
        assertEquals("t.xdls:1:8:'int' is a reserved keyword", error("record int { }"))
    }

    @Test
    fun `a colon glued to a name is a symbol only where a literal stands`() {
        // After a property name, "a:int" is the property colon. Only where a default value stands
        // does ":x" read as a symbol. Inside brackets, string:int is a map type.
        val record = parse("record R { a:int = :x, m: [string:int] }").decls.single() as RecordDecl
        assertEquals(PrimitiveKind.Int, (record.properties[0].type as PrimitiveType).kind)
        assertEquals("x", (record.properties[0].defaultValue as SymbolLiteral).value)
        assertTrue(record.properties[1].type is MapType)
        // A space between ':' and the name makes it no symbol. Column 21 is that lone colon.
        assertEquals("t.xdls:1:21:expected symbol name after ':'", error("record R { a: int = : x }"))
    }

    @Test
    fun `refinement forms and their limits`() {
        // Wraps the right-hand side in a type alias and returns its refinement predicate.
        fun predicate(rhs: String) = ((parse("type T = $rhs").decls.single() as TypeAliasDecl).type as RefinedType).predicate
        assertEquals(ComparisonOp.GE, (predicate("int where it >= -1") as ComparisonPredicate).op)
        val range = predicate("string where length in 1..5") as RangeMembershipPredicate
        // The range bounds of 1..5 are kept as integer literals.
        assertEquals(1L to 5L, (range.lower as IntLiteral).value to (range.upper as IntLiteral).value)
        assertEquals("[a-z]+", (predicate("string where it matches \"[a-z]+\"") as MatchesPredicate).pattern.value)
        // Column 30 is matches, so the error points at the operator, not at the subject length.
        assertEquals("t.xdls:1:30:'matches' requires 'it' as subject (got 'length')", error("type T = string where length matches \"x\""))
        // Column 16 is where, right after the last branch B.
        assertEquals("t.xdls:1:16:refinement clauses (`where ...`) cannot follow a union type", error("type T = A | B where it == 1"))
        // A union may only appear in a type alias. In a property type, the error points at '|' in
        // column 17.
        assertEquals("t.xdls:1:17:unexpected '|'; union types must be declared via 'type' alias", error("record R { a: A | B }"))
    }

    @Test
    fun `a union ends where the next declaration starts`() {
        // The trailing '|' does not swallow the next declaration: the union keeps two branches,
        // and the /// line documents the record.
        val file = parse("type T = A | B |\n/// next\nrecord B { }")
        assertEquals(2, ((file.decls[0] as TypeAliasDecl).type as UnionType).branches.size)
        assertEquals(listOf("next"), (file.decls[1] as RecordDecl).docs.map { it.text })
    }

    @Test
    fun `errors at end of input and lexical errors are located`() {
        // The source is 17 characters long, so column 18 is just past the end of input.
        assertEquals("t.xdls:1:18:unexpected end of input; expected '}'", error("record R { a: int"))
        assertEquals("t.xdls:2:9:expected '{' after record name", error("\nrecord R"))
        // Column 24 is the opening quote of the string that never closes.
        assertEquals("t.xdls:1:24:unterminated string literal", error("record R { a: string = \"x }"))
        // Twenty nines exceed a Long. The error points at the literal's first digit, column 21.
        assertEquals("t.xdls:1:21:integer literal '99999999999999999999' is out of range", error("record R { a: int = 99999999999999999999 }"))
    }

    @Test
    fun `nesting deeper than the limit fails at the offending bracket`() {
        // 512 nested brackets parse.
        val ok = "[".repeat(512) + "int" + "]".repeat(512)
        parse("record R { a: $ok }")
        val deep = "[".repeat(513) + "int" + "]".repeat(513)
        // 513 fail. "record R { a: " takes 14 columns, so the 513th '[' is at column 14 + 513 =
        // 527.
        assertEquals("t.xdls:1:527:nesting too deep", error("record R { a: $deep }"))
    }
}
