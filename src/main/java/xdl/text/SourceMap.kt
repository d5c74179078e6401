package xdl.text

/** A 1-based line and column in a source text. */
data class SourcePosition(val line: Int, val column: Int)

/**
 * Maps character offsets of [text] to lines and columns. Line starts are found once; an offset
 * past the end resolves on the last line.
 */
class SourceMap(val text: String) {
    private val lineStarts: IntArray = buildList {
        add(0)
        for (i in text.indices) if (text[i] == '\n') add(i + 1)
    }.toIntArray()

    fun resolve(loc: Int): SourcePosition {
        val at = loc.coerceIn(0, text.length)
        var line = lineStarts.binarySearch(at)
        // A miss returns -(insertion point) - 1; the line is the one that starts before it.
        if (line < 0) line = -line - 2
        return SourcePosition(line + 1, at - lineStarts[line] + 1)
    }
}

/** `doc:line:column`, or the document name alone when there is no position. */
fun locationPrefix(documentName: String, position: SourcePosition?): String =
    if (position == null) documentName else "$documentName:${position.line}:${position.column}"
