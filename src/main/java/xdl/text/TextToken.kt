package xdl.text

/** Highlighting classes of source tokens. */
enum class TextTokenKind {
    Operator, Punctuation, Keyword, PrimitiveType, BoolLiteral, Identifier,
    IntLiteral, FloatLiteral, StringLiteral, SymbolLiteral, DocComment, Comment,
}

/** A highlighted span of source: [length] characters from [loc]. */
data class TextToken(val kind: TextTokenKind, val loc: Int, val length: Int)

/**
 * The `//` line comments of [source] in source order, each without its line break. `///` doc
 * lines are not comments here (the lexer reports them), and `//` inside a string is text.
 */
fun scanLineComments(source: String): List<TextToken> {
    val out = ArrayList<TextToken>()
    var i = 0
    while (i < source.length) {
        val c = source[i]
        if (c == '"') {
            i = skipString(source, i)
        } else if (c == '/' && source.startsWith("//", i)) {
            val end = lineEnd(source, i)
            if (!isDocLineStart(source, i)) out.add(TextToken(TextTokenKind.Comment, i, end - i))
            i = end
        } else {
            i++
        }
    }
    return out
}

/** Float text in XDL syntax: plain decimal digits that always hold a `.`, so it lexes as a float. */
fun renderDouble(d: Double): String {
    if (d.isNaN() || d.isInfinite()) return d.toString()
    val plain = d.toBigDecimal().toPlainString()
    return if ('.' in plain) plain else "$plain.0"
}

/** Offset past the string literal opening at [start]: its closing quote, or the end of its line. */
internal fun skipString(source: String, start: Int): Int {
    var i = start + 1
    while (i < source.length && source[i] != '"' && source[i] != '\n') i += if (source[i] == '\\') 2 else 1
    return if (i < source.length && source[i] == '"') i + 1 else i.coerceAtMost(source.length)
}

/** End of the line holding [i], before its `\r\n` or `\n`. */
internal fun lineEnd(source: String, i: Int): Int {
    var e = source.indexOf('\n', i)
    if (e < 0) e = source.length
    return if (e > i && source[e - 1] == '\r') e - 1 else e
}

/** True when a doc line starts at [i]: `///`, but not `////`, which is an ordinary comment. */
fun isDocLineStart(source: String, i: Int): Boolean =
    source.startsWith("///", i) && !source.startsWith("////", i)
