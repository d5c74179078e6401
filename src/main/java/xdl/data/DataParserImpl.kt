/*
 * Turns the lexer's token list into a ConfigFile tree and stops at the first syntax error,
 * reporting it through the fail helpers that Parser catches. parseFile reads top-level named
 * blocks, and parseNamedBlock, parseBlockBody, parseValue and parseListOrMap call each other
 * recursively for nested values. The nested wrapper counts how deep blocks, lists and maps are, so
 * input nested past MAX_NESTING_DEPTH fails with "nesting too deep". Doc comments are gathered by
 * collectDocs and given to the block or map entry that follows them. Each node records start and
 * end offsets taken from the token that opens it and the token that closes it.
 */
package xdl.data

import xdl.data.ast.AnonymousBlock
import xdl.data.ast.BoolValue
import xdl.data.ast.ConfigFile
import xdl.data.ast.DocComment
import xdl.data.ast.FloatValue
import xdl.data.ast.Identifier
import xdl.data.ast.IdentifierValue
import xdl.data.ast.IntValue
import xdl.data.ast.ListValue
import xdl.data.ast.MapEntry
import xdl.data.ast.MapValue
import xdl.data.ast.NamedBlock
import xdl.data.ast.PropertyAssignment
import xdl.data.ast.QualifiedName
import xdl.data.ast.StringValue
import xdl.data.ast.SymbolValue
import xdl.data.ast.Value
import xdl.data.ast.headText
import xdl.schema.TokenKind
import xdl.schema.kind
import xdl.text.TokenCursor
import xdl.text.TokenList

/*
 * Recursive-descent parser of `.xdl` data over the schema lexer's tokens:
 *
 *   file        = { docs named_block } EOF
 *   named_block = qname { '&' qname } block
 *   block       = '{' { ',' } { assignment { ',' } } '}'
 *   assignment  = docs name [ ':' | '=' ] value
 *   value       = true | false | INT | FLOAT | STRING | SYMBOL | block | named_block | name
 *               | '[' ']' | '[' ':' ']' | '[' elements ']' | '[' entries ']'
 *   entries     = docs value ':' value { ',' docs value ':' value } [ ',' ]
 *
 * Every keyword but `true` and `false` is an ordinary name here. A name followed by `.`, `&` or
 * `{` in value position starts a named block; inside brackets the first element decides between
 * a list and a map.
 */
internal class DataParserImpl(source: String, tokens: TokenList) : TokenCursor(source, tokens) {
    /**
     * The number of blocks, lists and maps open right now. nested raises it and lowers it in a
     * finally block, so it stays balanced when an inner parse fails.
     */
    private var depth = 0

    fun parseFile(): ConfigFile {
        val bodies = ArrayList<NamedBlock>()
        while (true) {
            // Docs are read before the end-of-input check, so doc comments after the last block
            // are consumed and dropped without an error.
            val doc = collectDocs()
            if (at(TokenKind.EOF)) break
            if (!isName(peekKind())) {
                // The message depends on what came before. At the start with no docs only a block
                // is expected. After a block or a doc comment, end of input is also accepted.
                val expected = if (bodies.isEmpty() && doc == null) "a block" else "a block or end of input"
                failTok(peek(), "unexpected '${tokenDisplay(peek())}'; expected $expected")
            }
            bodies.add(parseNamedBlock(doc))
        }
        // The file spans offset 0 to the source length, not first to last block, so leading and
        // trailing comments fall inside it.
        return ConfigFile(bodies, 0, source.length)
    }

    private fun parseNamedBlock(doc: DocComment?): NamedBlock {
        val head = ArrayList<QualifiedName>()
        head.add(parseQualifiedName())
        // Each '&' adds another name to the head, so `A & b.C {` gives a head of two qualified
        // names.
        while (at(TokenKind.AMP)) {
            advance() // AMP
            head.add(parseQualifiedName())
        }
        if (!at(TokenKind.LBRACE)) failExpectedAfter("expected '{' after '${headText(head)}'")
        val (properties, end) = parseBlockBody()
        // The block's range starts at its first head name, so a doc comment before it lies outside
        // that range.
        return NamedBlock(head, properties, head.first().loc, end, doc)
    }

    /** `{ assignments }` from the `{`; returns the assignments and the end of the `}`. */
    private fun parseBlockBody(): Pair<List<PropertyAssignment>, Int> = nested(peek()) {
        // The caller has already checked for this `{`. nested gets its index so that a too-deep
        // error points at it.
        advance() // LBRACE
        val properties = ArrayList<PropertyAssignment>()
        skipCommas()
        // The loop goes on only at a doc comment or a name. For `{ a 1 2 }` it stops at `2`, which
        // then fails as "expected '}', got '2'".
        while (at(TokenKind.DOC_COMMENT) || isName(peekKind())) {
            // Docs before an assignment are read and discarded, because PropertyAssignment keeps
            // none.
            collectDocs()
            properties.add(parseAssignment())
            skipCommas()
        }
        if (!at(TokenKind.RBRACE)) failExpectingClose("}")
        properties to endOf(advance())
    }

    private fun parseAssignment(): PropertyAssignment {
        val name = expectName("expected property name")
        // The separator is optional, so `a 1`, `a: 1` and `a = 1` give the same assignment.
        if (at(TokenKind.COLON) || at(TokenKind.EQUALS)) advance()
        // A name with no value, as in `{ a }`, gets a message naming the property instead of a
        // generic value error.
        if (at(TokenKind.RBRACE) || at(TokenKind.EOF)) failExpectedAfter("expected a value for '${name.name}'")
        val value = parseValue()
        return PropertyAssignment(name, value, name.loc, value.endLoc)
    }

    /** A value; [doc] goes to it when it is a named block (a documented rule or preset). */
    private fun parseValue(doc: DocComment? = null): Value {
        // t is a token index. Literal branches consume it with advance() and then read its
        // location from t.
        val t = peek()
        return when (val k = kindOf(t)) {
            TokenKind.TRUE -> BoolValue(true, locOf(advance()), endOf(t))
            TokenKind.FALSE -> BoolValue(false, locOf(advance()), endOf(t))
            // The lexer has already decoded each literal's payload, and the cast picks its type
            // per token kind.
            TokenKind.INT_LIT -> IntValue(payloadOf(advance()) as Long, locOf(t), endOf(t))
            TokenKind.FLOAT_LIT -> FloatValue(payloadOf(advance()) as Double, locOf(t), endOf(t))
            TokenKind.STRING_LIT -> StringValue(payloadOf(advance()) as String, locOf(t), endOf(t))
            TokenKind.SYMBOL_LIT -> SymbolValue(payloadOf(advance()) as String, locOf(t), endOf(t))
            TokenKind.LBRACE -> {
                val (properties, end) = parseBlockBody()
                AnonymousBlock(properties, locOf(t), end)
            }
            TokenKind.LBRACKET -> parseListOrMap()
            // The payload of an INVALID token is the lexer's message.
            TokenKind.INVALID -> failTok(t, payloadOf(t) as String)
            // A lone ':' in value position is a symbol literal with no name after it.
            TokenKind.COLON -> failTok(t, "expected symbol name after ':'")
            else -> when {
                !isName(k) -> failTok(t, "expected a value, got '${tokenDisplay(t)}'")
                // One token of lookahead decides. `a.b {`, `A & B {` and `A {` parse as named
                // blocks, and a name followed by anything else becomes an IdentifierValue.
                kindOf(t + 1).let { it == TokenKind.DOT || it == TokenKind.AMP || it == TokenKind.LBRACE } ->
                    parseNamedBlock(doc)
                else -> {
                    val name = expectName("expected a value")
                    IdentifierValue(name.name, name.loc, name.endLoc)
                }
            }
        }
    }

    private fun parseListOrMap(): Value = nested(peek()) {
        val open = advance() // LBRACKET
        // `[:]` is matched first as the empty map. In the general loop parseValue would reject the
        // ':' as a symbol with no name.
        if (at(TokenKind.COLON) && kindOf(pos + 1) == TokenKind.RBRACKET) {
            advance() // COLON
            return@nested MapValue(emptyList(), locOf(open), endOf(advance()))
        }
        val elements = ArrayList<Value>()
        val entries = ArrayList<MapEntry>()
        var isMap = false
        skipCommas()
        while (!at(TokenKind.RBRACKET) && !at(TokenKind.EOF)) {
            val doc = collectDocs()
            val first = elements.isEmpty() && entries.isEmpty()
            // The doc goes to a named-block value. In a map it is also stored on the entry.
            val value = parseValue(doc)
            // The token after the first value fixes the kind for the whole bracket. `[a: 1]` is a
            // map and `[a, b]` a list, so `[a, b: 1]` fails with "unexpected ':' in a list".
            if (first) isMap = at(TokenKind.COLON)
            if (isMap) {
                if (!at(TokenKind.COLON)) failExpectedAfter("expected ':' after map key")
                advance() // COLON
                // Rejects `[a:]` and `[a:, …]` with a specific message.
                if (at(TokenKind.RBRACKET) || at(TokenKind.COMMA)) failExpectedAfter("expected a value after ':'")
                val entryValue = parseValue()
                entries.add(MapEntry(value, entryValue, value.loc, entryValue.endLoc, doc))
            } else {
                if (at(TokenKind.COLON)) failTok(peek(), "unexpected ':' in a list")
                elements.add(value)
            }
            // Commas are optional between elements, so `[1 2]` is a list of two. After a value
            // only ']', ',' or the start of another value may follow.
            if (!at(TokenKind.RBRACKET) && !at(TokenKind.COMMA) && !startsElement(peekKind())) failExpectingClose("]")
            skipCommas()
        }
        // The loop also stops at end of input, which fails here as an unexpected end expecting
        // ']'.
        if (!at(TokenKind.RBRACKET)) failExpectingClose("]")
        val close = advance()
        // An empty `[]` leaves isMap false and becomes an empty ListValue.
        if (isMap) MapValue(entries, locOf(open), endOf(close)) else ListValue(elements, locOf(open), endOf(close))
    }

    /**
     * The tokens that can begin a value, plus doc comments, which may come before one.
     */
    private fun startsElement(kind: TokenKind): Boolean = when (kind) {
        TokenKind.TRUE, TokenKind.FALSE, TokenKind.INT_LIT, TokenKind.FLOAT_LIT, TokenKind.STRING_LIT,
        TokenKind.SYMBOL_LIT, TokenKind.LBRACE, TokenKind.LBRACKET, TokenKind.DOC_COMMENT -> true
        else -> isName(kind)
    }

    private fun parseQualifiedName(): QualifiedName {
        // At least one part is required, and a trailing dot as in `a. {` fails with "expected
        // identifier after '.'".
        val parts = arrayListOf(expectName("expected a block name"))
        while (at(TokenKind.DOT)) {
            advance() // DOT
            parts.add(expectName("expected identifier after '.'"))
        }
        return QualifiedName(parts, parts.first().loc, parts.last().endLoc)
    }

    /** A run of doc comments merged into one, or null. */
    private fun collectDocs(): DocComment? {
        if (!at(TokenKind.DOC_COMMENT)) return null
        val first = peek()
        val texts = ArrayList<String>()
        var last = first
        while (at(TokenKind.DOC_COMMENT)) {
            last = advance()
            texts.add(payloadOf(last) as String)
        }
        // Consecutive doc lines become one comment, joined with "\n", that spans from the first
        // line to the last.
        return DocComment(texts.joinToString("\n"), locOf(first), endOf(last))
    }

    private fun expectName(message: String): Identifier {
        val t = peek()
        val k = kindOf(t)
        // An IDENT takes its name from the payload. A keyword used as a name takes its source
        // text, so `package` can be a property name.
        if (k == TokenKind.IDENT) return Identifier(payloadOf(advance()) as String, locOf(t), endOf(t))
        if (isName(k)) return Identifier(tokenText(advance()), locOf(t), endOf(t))
        // true and false get their own message, since they can never be names.
        if (k == TokenKind.TRUE || k == TokenKind.FALSE) failTok(t, "'${tokenText(t)}' is a reserved keyword")
        failTok(t, message)
    }

    /** Identifiers and every keyword but `true` and `false`. */
    private fun isName(kind: TokenKind): Boolean =
        kind == TokenKind.IDENT || kind in TokenKind.PACKAGE..TokenKind.SYMBOL_KW

    private fun skipCommas() {
        while (at(TokenKind.COMMA)) advance()
    }

    private fun <T> nested(open: Int, body: () -> T): T {
        // Depth is raised before the check, so 512 levels are allowed and the 513th fails.
        depth++
        if (depth > MAX_NESTING_DEPTH) failTok(open, "nesting too deep")
        return try {
            body()
        } finally {
            depth--
        }
    }

    private fun peekKind(): TokenKind = tokens.kind(pos)

    /**
     * Clamps the index, so looking past the last token reads the last token's kind instead of
     * going out of range.
     */
    private fun kindOf(i: Int): TokenKind = tokens.kind(i.coerceAtMost(tokens.size - 1))

    private fun at(kind: TokenKind): Boolean = peekKind() == kind

    private fun failExpectedAfter(message: String): Nothing {
        // At end of input there is no token to point at, so the error is an empty range at the end
        // of the previous token.
        if (at(TokenKind.EOF)) fail(previousEnd(), previousEnd(), message)
        failTok(peek(), message)
    }

    private fun failExpectingClose(closer: String): Nothing {
        val t = peek()
        // End of input is reported as an empty range at the start of the EOF token.
        if (kindOf(t) == TokenKind.EOF) fail(locOf(t), locOf(t), "unexpected end of input; expected '$closer'")
        failTok(t, "expected '$closer', got '${tokenDisplay(t)}'")
    }

    /**
     * Used in messages so that the end token reads as "end of input" rather than as its text.
     */
    private fun tokenDisplay(i: Int): String = if (kindOf(i) == TokenKind.EOF) "end of input" else tokenText(i)

    companion object {
        /** Maximum nesting depth of blocks, lists and maps. */
        const val MAX_NESTING_DEPTH: Int = 512
    }
}
