package xdl.gradleplugin.internal

import xdl.text.DocMarkdownSpans
import xdl.text.DocReferenceScanner
import xdl.text.DocReferenceSite

/**
 * Escapes schema doc text for use in a generated doc comment: resolvable `[...]` references are
 * rewritten through a translation, unresolved brackets are escaped, and `{@` as well as a `@` at the
 * start of a line are written with an HTML entity so they are not read as doc tags; a backslash that
 * would start a Java unicode escape is kept from it.
 */
internal object DocMarkdownEscaper {

    /** Returns [text] with references replaced by [translate]'s result where it gives one. Each step of
     *  the walk returns how many characters it consumed. */
    fun escape(text: String, translate: (DocReferenceSite) -> String?): String =
        if (text.isEmpty()) text else buildString(text.length + 8) {
            // Exclusive end of the latest multi-character match that has no site; zero means no
            // such match yet.
            var imageEnd = 0
            DocMarkdownSpans.walk(
                text,
                // A code span shows its backslashes as written, so one that would start a Java
                // unicode escape is written as the escape of a backslash.
                { a, b -> append(UNICODE_ESCAPE.replace(text.substring(a, b), "$1\\\\u005cu")) },
            ) { i, end, lineStart, bs ->
                when {
                    // An escaped bracket falls through to the last branch and is copied unchanged.
                    text[i] == '[' && !DocMarkdownSpans.isEscaped(bs) -> {
                        val match = DocReferenceScanner.matchAt(text, i, end)
                        if (match.site == null && match.consumed > 1) imageEnd = i + match.consumed
                        // Brackets inside a multi-character match without a site are not translated.
                        val translation = if (i < imageEnd) null else match.site?.let(translate)
                        // A translation consumes the whole match, while an escaped bracket
                        // consumes only itself, so its contents are still walked.
                        if (translation != null) { append(translation); match.consumed }
                        else { append("\\["); 1 }
                    }
                    // Both characters are consumed, so the `@` is not checked again as a line
                    // start.
                    text.startsWith("{@", i) -> { append('{').append(AT); 2 }
                    lineStart && text[i] == '@' -> { append(AT); 1 }
                    // Java reads `\u` as a unicode escape even in a comment; one more backslash
                    // stops it, and Markdown shows the text the same.
                    text[i] == 'u' && DocMarkdownSpans.isEscaped(bs) -> { append("\\u"); 1 }
                    else -> { append(text[i]); 1 }
                }
            }
        }

    /** A backslash that starts a Java unicode escape, after the even run of backslashes before it. */
    private val UNICODE_ESCAPE = Regex("""(?<!\\)((?:\\\\)*)\\u""")

    /** Numeric character reference for `@`. */
    private const val AT = "&#64;"
}
