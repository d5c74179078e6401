package xdl.schema

import xdl.text.TextToken
import xdl.text.TextTokenKind
import xdl.text.scanLineComments

/**
 * Lexes [source] into a stream of [TextToken]s, with line comments merged in
 * source order. Structural keywords used as names are reported as
 * identifiers (see [reclassifyStructuralKeywords]).
 */
fun lexTokens(source: String): List<TextToken> {
    val raw = reclassifyStructuralKeywords(Lexer.tokenize(source).toList())
    val comments = scanLineComments(source)
    val out = ArrayList<TextToken>(comments.size + raw.size)
    var ci = 0
    fun emitCommentsBefore(loc: Int) {
        // A comment goes before a token only when it starts strictly earlier than that token.
        while (ci < comments.size && comments[ci].loc < loc) out.add(comments[ci++])
    }
    for (t in raw) {
        // EOF and INVALID are skipped without flushing comments, so pending comments wait for the
        // next token or the final flush.
        val kind = mapKind(t.kind) ?: continue
        emitCommentsBefore(t.loc)
        out.add(TextToken(kind, t.loc, t.length))
    }
    // Int.MAX_VALUE flushes every comment after the last emitted token.
    emitCommentsBefore(Int.MAX_VALUE)
    return out
}

/**
 * Drops invalid tokens and downgrades a structural keyword to
 * [TokenKind.IDENT] when the tokens around it show it is used as a name
 * rather than as the keyword.
 */
private fun reclassifyStructuralKeywords(tokens: List<Token>): List<Token> {
    // INVALID tokens are removed first, so they never serve as the previous or next token.
    val out = tokens.filterNot { it.kind == TokenKind.INVALID }.toMutableList()
    var prev: Token? = null
    for (i in out.indices) {
        val tok = out[i]
        if (tok.kind == TokenKind.DOC_COMMENT) continue // doc comments do not count as the previous token
        // out[i + 1] is read without a bounds check, so the list must not end with a structural
        // keyword.
        if (tok.kind.isStructuralKeyword && namesSomething(prev?.kind, out[i + 1].kind)) {
            out[i] = tok.copy(kind = TokenKind.IDENT)
        }
        // prev takes the reclassified kind, so a keyword turned into a name counts as IDENT for
        // the next keyword.
        prev = out[i]
    }
    return out
}

/**
 * Whether the tokens before and after a structural keyword show it is being
 * used as a name rather than as the keyword itself.
 */
private fun namesSomething(prev: TokenKind?, next: TokenKind): Boolean = when (prev) {
    // At the start of the input only `<kw>:` is a name.
    null -> next == TokenKind.COLON
    // Directly after `&`, `.`, `:`, `=`, or `[` the keyword is a name.
    TokenKind.AMP, TokenKind.DOT, TokenKind.COLON, TokenKind.EQUALS, TokenKind.LBRACKET -> true
    // After `|` the keyword is a name unless a name token follows it.
    TokenKind.PIPE -> !next.isNameToken
    // After `{` the keyword is a name when followed by `{` or `:`.
    TokenKind.LBRACE -> next == TokenKind.LBRACE || next == TokenKind.COLON
    // After `closed` the keyword keeps its keyword reading.
    TokenKind.CLOSED -> false
    // Otherwise it is a name after another structural keyword or before `:`.
    else -> prev.isStructuralKeyword || next == TokenKind.COLON
}

/**
 * This when has no else, so every new TokenKind must be given a mapping here or compilation fails.
 */
private fun mapKind(kind: TokenKind): TextTokenKind? = when (kind) {
    TokenKind.EOF, TokenKind.INVALID -> null
    TokenKind.AMP, TokenKind.EQUALS, TokenKind.PIPE, TokenKind.EQ_EQ, TokenKind.NOT_EQ,
    TokenKind.LT, TokenKind.LE, TokenKind.GT, TokenKind.GE, TokenKind.DOT_DOT -> TextTokenKind.Operator
    TokenKind.DOT, TokenKind.COLON, TokenKind.LBRACKET, TokenKind.LBRACE, TokenKind.RBRACE,
    TokenKind.RBRACKET, TokenKind.COMMA, TokenKind.QUESTION -> TextTokenKind.Punctuation
    TokenKind.PACKAGE, TokenKind.IMPORT, TokenKind.ROOT, TokenKind.RECORD,
    TokenKind.TRAIT, TokenKind.EXTENSION, TokenKind.TYPE,
    TokenKind.CLOSED, TokenKind.WITH, TokenKind.FOR -> TextTokenKind.Keyword
    TokenKind.BOOL_KW, TokenKind.INT_KW, TokenKind.FLOAT_KW,
    TokenKind.STRING_KW, TokenKind.SYMBOL_KW -> TextTokenKind.PrimitiveType
    TokenKind.TRUE, TokenKind.FALSE -> TextTokenKind.BoolLiteral
    TokenKind.IDENT -> TextTokenKind.Identifier
    TokenKind.INT_LIT -> TextTokenKind.IntLiteral
    TokenKind.FLOAT_LIT -> TextTokenKind.FloatLiteral
    TokenKind.STRING_LIT -> TextTokenKind.StringLiteral
    TokenKind.SYMBOL_LIT -> TextTokenKind.SymbolLiteral
    TokenKind.DOC_COMMENT -> TextTokenKind.DocComment
}
