package xdl.text

/**
 * Index-based cursor over a [TokenList] for recursive-descent parsers. A token is its index in
 * the list; the list ends with one end-of-input token, where the cursor stays once reached.
 */
abstract class TokenCursor(
    protected val source: String,
    protected val tokens: TokenList,
) {
    protected var pos: Int = 0
        private set

    protected fun peek(): Int = pos

    /** Returns the current token and moves past it. */
    protected fun advance(): Int {
        val t = pos
        if (pos < tokens.size - 1) pos++
        return t
    }

    protected fun locOf(i: Int): Int = tokens.loc(i)

    protected fun endOf(i: Int): Int = tokens.end(i)

    protected fun payloadOf(i: Int): Any? = tokens.payload(i)

    protected fun tokenText(i: Int): String = source.substring(tokens.loc(i), tokens.end(i))

    /** End of the token before the cursor, or 0 at the start. */
    protected fun previousEnd(): Int = if (pos == 0) 0 else tokens.end(pos - 1)

    protected fun fail(loc: Int, endLoc: Int, message: String): Nothing = throw ParseException(loc, endLoc, message)

    protected fun failTok(i: Int, message: String): Nothing = fail(locOf(i), endOf(i), message)
}
