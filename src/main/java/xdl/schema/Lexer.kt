/*
 * Scans the source once with an index `i`, choosing at each position among whitespace, doc
 * comment, line comment, name or keyword, number, string, symbol and operator. `emit` appends the
 * token and records the previous token's kind and, for names, its text. That record alone decides
 * whether a following `:` starts a symbol. `lexNumber` and `lexString` emit their tokens through
 * the passed `emit` and return the index where scanning resumes.
 */
package xdl.schema

import xdl.text.DocTextMap
import xdl.text.SourceMap
import xdl.text.TokenList
import xdl.text.TokenListBuilder
import xdl.text.isDocLineStart
import xdl.text.lineEnd
import xdl.text.skipString

/**
 * Lexer shared by `.xdls` schemas and `.xdl` configs. Every token list ends with one EOF token at
 * `source.length`. Lexical errors become INVALID tokens whose payload is the message, so the parser
 * reports them where a token of that place is expected.
 *
 * - Names are `[A-Za-z_][A-Za-z0-9_-]*`; the contextual refinement words stay names.
 * - `-` directly before a digit belongs to the number; `1..5` is INT DOT_DOT INT.
 * - `:name` is a symbol only where a literal can stand: after `= [ , : .. == != < <= > >=` or the
 *   word `in`. Elsewhere `:` is a colon, so `a:int` and `[string:int]` keep their colons.
 * - `//` comments are skipped; a run of `///` lines is one DOC_COMMENT (see [DocTextMap]).
 */
object Lexer {
    /**
     * The token list and the `SourceMap` are built from the same source text, so token offsets
     * index into that map.
     */
    class LexResult(val tokens: TokenList, val sourceMap: SourceMap)

    fun lex(source: String): LexResult = LexResult(tokenize(source), SourceMap(source))

    fun tokenize(source: String): TokenList {
        /**
         * The argument is only a capacity hint, a guess of one token per four characters.
         */
        val out = TokenListBuilder(source.length / 4)
        var prev: TokenKind? = null
        var prevText = ""
        var i = 0
        fun emit(kind: TokenKind, loc: Int, end: Int, payload: Any? = null) {
            out.add(kind, loc, end - loc, payload)
            // Doc comments leave `prev` untouched, so in `= /// doc` followed by `:x`, `:x` is
            // still lexed as a symbol.
            if (kind != TokenKind.DOC_COMMENT) {
                prev = kind
                // Only names keep their text, because `in` is an ordinary name and the only word
                // `symbolMayFollow` checks.
                prevText = if (kind == TokenKind.IDENT) payload as String else ""
            }
        }
        while (i < source.length) {
            val c = source[i]
            val start = i
            when {
                c == ' ' || c == '\t' || c == '\r' || c == '\n' -> i++
                isDocLineStart(source, i) -> {
                    val doc = DocTextMap.of(source, i)
                    emit(TokenKind.DOC_COMMENT, start, doc.end, doc.text)
                    i = doc.end
                }
                source.startsWith("//", i) -> i = lineEnd(source, i)
                isNameStart(c) -> {
                    i = nameEnd(source, i)
                    val text = source.substring(start, i)
                    val keyword = KEYWORDS[text]
                    // A keyword must match the whole name, so `rooted` stays an IDENT.
                    if (keyword != null) emit(keyword, start, i) else emit(TokenKind.IDENT, start, i, text)
                }
                // A minus sign before a digit always starts a number, even right after another
                // number: `5-3` lexes as 5 and then -3. Inside a name, `-` is part of the name, so
                // `a-1` is one IDENT.
                c.isDigit() || (c == '-' && i + 1 < source.length && source[i + 1].isDigit()) -> {
                    i = lexNumber(source, start, ::emit)
                }
                c == '"' -> i = lexString(source, start, ::emit)
                // In `x = :debug` the symbol is `debug`, while in `a:int` the previous token is
                // the name `a`, so `:` stays a COLON.
                c == ':' && i + 1 < source.length && isNameStart(source[i + 1]) && symbolMayFollow(prev, prevText) -> {
                    i = symbolEnd(source, i + 1)
                    emit(TokenKind.SYMBOL_LIT, start, i, source.substring(start + 1, i))
                }
                else -> {
                    // Two-character operators are tried first, so `<=` becomes LE and not LT
                    // followed by EQUALS.
                    val two = if (i + 1 < source.length) source.substring(i, i + 2) else ""
                    val op = TWO_CHAR[two]
                    if (op != null) {
                        i += 2
                        emit(op, start, i)
                    } else {
                        i++
                        val kind = ONE_CHAR[c]
                        // An unknown character becomes a one-character INVALID token, and lexing
                        // continues after it.
                        if (kind != null) emit(kind, start, i)
                        else emit(TokenKind.INVALID, start, i, "unexpected character '$c'")
                    }
                }
            }
        }
        /**
         * The EOF token has length 0 at `source.length`.
         */
        out.add(TokenKind.EOF, source.length, 0)
        return out.build()
    }

    private fun lexNumber(source: String, start: Int, emit: (TokenKind, Int, Int, Any?) -> Unit): Int {
        // The first character is a digit or a minus sign and is consumed unchecked.
        var i = start + 1
        while (i < source.length && source[i].isDigit()) i++
        // A fraction needs a digit after the dot, so `1..5` keeps its range operator.
        val isFloat = i + 1 < source.length && source[i] == '.' && source[i + 1].isDigit()
        // Exponents are read only after a fraction: `1e5` lexes as INT 1 followed by IDENT `e5`.
        if (isFloat) {
            i += 2
            while (i < source.length && source[i].isDigit()) i++
            if (i < source.length && (source[i] == 'e' || source[i] == 'E')) {
                // The exponent is taken only when a digit follows it, so `1.5e` yields FLOAT 1.5
                // followed by IDENT `e`.
                var j = i + 1
                if (j < source.length && (source[j] == '+' || source[j] == '-')) j++
                if (j < source.length && source[j].isDigit()) {
                    i = j
                    while (i < source.length && source[i].isDigit()) i++
                }
            }
        }
        val text = source.substring(start, i)
        if (isFloat) emit(TokenKind.FLOAT_LIT, start, i, text.toDouble())
        else {
            // `toLongOrNull` returns null past the `Long` range, for example for
            // 9223372036854775808, and that literal becomes an INVALID token.
            val value = text.toLongOrNull()
            if (value != null) emit(TokenKind.INT_LIT, start, i, value)
            else emit(TokenKind.INVALID, start, i, "integer literal '$text' is out of range")
        }
        return i
    }

    private fun lexString(source: String, start: Int, emit: (TokenKind, Int, Int, Any?) -> Unit): Int {
        val value = StringBuilder()
        var i = start + 1
        // A string stops at a newline, so a literal cannot span lines.
        while (i < source.length && source[i] != '"' && source[i] != '\n') {
            if (source[i] != '\\') {
                value.append(source[i++])
                continue
            }
            // `getOrNull` returns null for a backslash at the end of the source, and that case is
            // treated as an invalid escape.
            val escaped = ESCAPES[source.getOrNull(i + 1)]
            if (escaped == null) {
                // The rest of the literal is skipped so that lexing resumes after it.
                val end = skipString(source, start)
                emit(TokenKind.INVALID, start, end, "invalid escape sequence '${source.substring(i, (i + 2).coerceAtMost(source.length))}' in string literal")
                return end
            }
            value.append(escaped)
            i += 2
        }
        // An unterminated literal ends at the newline or at the end of the source; the newline is
        // not consumed and is skipped afterwards as whitespace.
        if (i >= source.length || source[i] != '"') {
            emit(TokenKind.INVALID, start, i, "unterminated string literal")
            return i
        }
        // The token spans both quotes, and its payload is the unescaped text.
        emit(TokenKind.STRING_LIT, start, i + 1, value.toString())
        return i + 1
    }

    private fun isNameStart(c: Char): Boolean = c in 'a'..'z' || c in 'A'..'Z' || c == '_'

    /**
     * A `-` may continue a name but cannot start one.
     */
    private fun isNamePart(c: Char): Boolean = isNameStart(c) || c.isDigit() || c == '-'

    private fun nameEnd(source: String, start: Int): Int {
        var i = start + 1
        while (i < source.length && isNamePart(source[i])) i++
        return i
    }

    /** A symbol name is a name whose parts may also be joined by `.`. */
    private fun symbolEnd(source: String, start: Int): Int {
        // `:a.b` yields the symbol `a.b`, but in `:a.` the trailing dot is not followed by a name
        // start and so becomes a separate DOT.
        var i = nameEnd(source, start)
        while (i + 1 < source.length && source[i] == '.' && isNameStart(source[i + 1])) i = nameEnd(source, i + 1)
        return i
    }

    private fun symbolMayFollow(prev: TokenKind?, prevText: String): Boolean = when (prev) {
        TokenKind.EQUALS, TokenKind.LBRACKET, TokenKind.COMMA, TokenKind.COLON, TokenKind.DOT_DOT,
        TokenKind.EQ_EQ, TokenKind.NOT_EQ, TokenKind.LT, TokenKind.LE, TokenKind.GT, TokenKind.GE -> true
        // `in` is a contextual word, so a symbol after a name is allowed only when that name's
        // text is `in`.
        TokenKind.IDENT -> prevText == RefinementKeyword.IN
        else -> false
    }

    /**
     * Only these five escapes are accepted; any other escape makes the whole literal INVALID.
     */
    private val ESCAPES = mapOf('\\' to '\\', '"' to '"', 'n' to '\n', 'r' to '\r', 't' to '\t')

    private val KEYWORDS = mapOf(
        "package" to TokenKind.PACKAGE, "import" to TokenKind.IMPORT, "root" to TokenKind.ROOT,
        "record" to TokenKind.RECORD, "trait" to TokenKind.TRAIT, "extension" to TokenKind.EXTENSION,
        "type" to TokenKind.TYPE, "with" to TokenKind.WITH, "for" to TokenKind.FOR, "closed" to TokenKind.CLOSED,
        "bool" to TokenKind.BOOL_KW, "int" to TokenKind.INT_KW, "float" to TokenKind.FLOAT_KW,
        "string" to TokenKind.STRING_KW, "symbol" to TokenKind.SYMBOL_KW,
        "true" to TokenKind.TRUE, "false" to TokenKind.FALSE,
    )

    /**
     * Only these pairs are joined; a single `!` is not in `ONE_CHAR` and lexes as INVALID.
     */
    private val TWO_CHAR = mapOf(
        "==" to TokenKind.EQ_EQ, "!=" to TokenKind.NOT_EQ, "<=" to TokenKind.LE, ">=" to TokenKind.GE,
        ".." to TokenKind.DOT_DOT,
    )

    private val ONE_CHAR = mapOf(
        '{' to TokenKind.LBRACE, '}' to TokenKind.RBRACE, '[' to TokenKind.LBRACKET, ']' to TokenKind.RBRACKET,
        ':' to TokenKind.COLON, '?' to TokenKind.QUESTION, '=' to TokenKind.EQUALS, '|' to TokenKind.PIPE,
        '&' to TokenKind.AMP, '.' to TokenKind.DOT, ',' to TokenKind.COMMA, '<' to TokenKind.LT, '>' to TokenKind.GT,
    )
}
