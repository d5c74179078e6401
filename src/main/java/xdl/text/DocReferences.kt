package xdl.text

/** The kind prefix of a reference such as `[{root:app}]`: the name is a root's or an extension's. */
enum class DocKindPrefix { Root, Extension }

/** One dotted segment of a reference, with its offsets in the doc text. */
data class DocReferenceSegment(val index: Int, val text: String, val start: Int, val end: Int)

/** A segment located in the schema source. */
data class DocSegment(val index: Int, val text: String, val loc: Int, val endLoc: Int)

/**
 * A reference written in a doc text: `[Name]`, `[a.b.Name]`, `[Decl.member]`, `[{root:block}]` or
 * `[{extension:block}]`. [start] and [end] span the brackets; [name] is what stands between them.
 */
data class DocReferenceSite(
    val name: String,
    val kindPrefix: DocKindPrefix?,
    val segments: List<DocReferenceSegment>,
    val start: Int,
    val end: Int,
) {
    /** The dotted path, without a kind prefix. */
    val path: String get() = segments.joinToString(".") { it.text }

    /** The label a link shows: the path as written in [text]. */
    fun displayIn(text: String): String = text.substring(segments.first().start, segments.last().end)
}

/** Finds doc references; [scan] and the Java doc escaper agree since both go through [matchAt]. */
object DocReferenceScanner {
    /** What [matchAt] found: a reference or not, and how many characters the bracket construct takes. */
    data class Match(val site: DocReferenceSite?, val consumed: Int)

    private val PREFIXES = mapOf("root" to DocKindPrefix.Root, "extension" to DocKindPrefix.Extension)
    private val SEGMENT = Regex("[A-Za-z_][A-Za-z0-9_-]*")

    fun scan(text: String): List<DocReferenceSite> {
        val out = ArrayList<DocReferenceSite>()
        DocMarkdownSpans.walk(text, { _, _ -> }) { i, end, _, bs ->
            if (text[i] != '[' || DocMarkdownSpans.isEscaped(bs)) return@walk 1
            val match = matchAt(text, i, end)
            match.site?.let(out::add)
            match.consumed
        }
        return out
    }

    /**
     * Reads the bracket construct opening at [i], closed before [end]. A construct that is no
     * reference (other text, or a Markdown link `[a](b)` / `[a][b]`) has no site but consumes
     * itself whole, so brackets nested in it are not references either. An unclosed `[` takes
     * one character.
     */
    fun matchAt(text: String, i: Int, end: Int): Match {
        var depth = 0
        var close = -1
        var j = i
        while (j < end) {
            when {
                text[j] == '\\' -> j++
                text[j] == '[' -> depth++
                text[j] == ']' && --depth == 0 -> { close = j; break }
            }
            j++
        }
        if (close < 0) return Match(null, 1)
        val consumed = close + 1 - i
        val isLink = close + 1 < text.length && (text[close + 1] == '(' || text[close + 1] == '[')
        if (!isLink) return Match(site(text, i, close), consumed)
        // A reference link `[a][b]` is one construct: its label is no reference either.
        return Match(null, consumed + if (text[close + 1] == '[') matchAt(text, close + 1, end).consumed else 0)
    }

    private fun site(text: String, open: Int, close: Int): DocReferenceSite? {
        var pathStart = open + 1
        var pathEnd = close
        var prefix: DocKindPrefix? = null
        if (text[pathStart] == '{') {
            val colon = text.indexOf(':', pathStart)
            if (colon < 0 || colon > close || text[close - 1] != '}') return null
            prefix = PREFIXES[text.substring(pathStart + 1, colon)] ?: return null
            pathStart = colon + 1
            pathEnd = close - 1
        }
        val segments = ArrayList<DocReferenceSegment>()
        var at = pathStart
        for ((index, part) in text.substring(pathStart, pathEnd).split('.').withIndex()) {
            if (!SEGMENT.matches(part)) return null
            segments += DocReferenceSegment(index, part, at, at + part.length)
            at += part.length + 1
        }
        return DocReferenceSite(text.substring(open + 1, close), prefix, segments, open, close + 1)
    }
}

/** Markdown spans of a doc text that are code, where nothing is a reference or gets escaped. */
object DocMarkdownSpans {
    /** A character after an odd run of backslashes is escaped. */
    fun isEscaped(bs: Int): Boolean = bs % 2 == 1

    /**
     * Walks [text]: each code span (a backtick run up to the next run of the same length, which
     * also covers fenced blocks) goes whole to [verbatim]; every other position goes to [step]
     * with the end of its prose run, whether only blanks precede it on its line, and the number of
     * backslashes right before it. [step] returns how many characters it consumed.
     */
    fun walk(
        text: String,
        verbatim: (start: Int, end: Int) -> Unit,
        step: (i: Int, end: Int, lineStart: Boolean, bs: Int) -> Int,
    ) {
        var i = 0
        var lineStart = true
        var bs = 0
        while (i < text.length) {
            val code = codeSpanAt(text, i, bs)
            if (code != null) {
                verbatim(i, code)
                i = code
                lineStart = false
                bs = 0
                continue
            }
            val end = nextCodeSpan(text, i)
            val next = i + step(i, end, lineStart, bs).coerceAtLeast(1)
            for (k in i until next.coerceAtMost(text.length)) {
                val c = text[k]
                bs = if (c == '\\') bs + 1 else 0
                lineStart = c == '\n' || (lineStart && (c == ' ' || c == '\t'))
            }
            i = next
        }
    }

    /** End of the code span opening at [i], or null when none opens there. */
    private fun codeSpanAt(text: String, i: Int, bs: Int): Int? {
        if (text[i] != '`' || isEscaped(bs)) return null
        var run = i
        while (run < text.length && text[run] == '`') run++
        val fence = text.substring(i, run)
        var j = text.indexOf(fence, run)
        while (j >= 0) {
            var after = j + fence.length
            if (after == text.length || text[after] != '`') return after
            while (after < text.length && text[after] == '`') after++
            j = text.indexOf(fence, after)
        }
        return null
    }

    private fun nextCodeSpan(text: String, from: Int): Int {
        var k = from + 1
        while (k < text.length) {
            if (text[k] == '`' && codeSpanAt(text, k, if (text[k - 1] == '\\') 1 else 0) != null) return k
            k++
        }
        return text.length
    }
}
