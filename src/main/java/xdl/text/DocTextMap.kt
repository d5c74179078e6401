package xdl.text

/**
 * The text of a run of consecutive `///` lines and the way back to the source. One rule strips
 * every doc line, here and in the lexers: `///` and one following space are removed, the rest of
 * the line is the text, and the lines are joined by `\n`. The run goes on while the next line,
 * after leading blanks, starts a doc line again.
 */
class DocTextMap private constructor(
    val text: String,
    /** Source offset just after the last line's content. */
    val end: Int,
    /** For each line: its offset in [text], its offset in the source, and its length. */
    private val lines: List<IntArray>,
) {
    /** The source offset of [textOffset]; a joining `\n` maps to the end of the line before it. */
    fun sourceOffset(textOffset: Int): Int {
        for (line in lines) {
            if (textOffset <= line[0] + line[2]) return line[1] + (textOffset - line[0]).coerceAtLeast(0)
        }
        return end
    }

    companion object {
        /** Reads the doc run whose first `///` is at [docLoc]. */
        fun of(source: String, docLoc: Int): DocTextMap {
            val text = StringBuilder()
            val lines = ArrayList<IntArray>()
            var i = docLoc
            var end = docLoc
            while (true) {
                var start = i + 3
                if (start < source.length && source[start] == ' ') start++
                end = lineEnd(source, i).coerceAtLeast(start)
                if (lines.isNotEmpty()) text.append('\n')
                lines.add(intArrayOf(text.length, start, end - start))
                text.append(source, start, end)
                // Exactly one line break, then the next line's leading blanks.
                var next = end
                if (next < source.length && source[next] == '\r') next++
                if (next >= source.length || source[next] != '\n') break
                next++
                while (next < source.length && (source[next] == ' ' || source[next] == '\t')) next++
                if (!isDocLineStart(source, next)) break
                i = next
            }
            return DocTextMap(text.toString(), end, lines)
        }
    }
}
