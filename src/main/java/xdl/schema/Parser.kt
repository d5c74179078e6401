/*
 * Lexes the source, then parses its tokens into a schema file; a ParseException thrown while
 * parsing becomes an Invalid result instead.
 */
package xdl.schema

import xdl.text.ParseError
import xdl.text.ParseException

object Parser {
    fun parse(documentName: String, source: String): ParseResult {
        val lexResult = Lexer.lex(source)

        return try {
            val parser = ParserImpl(source, lexResult.tokens)
            val file = parser.parseFile()
            ParseResult.Valid(file, lexResult.sourceMap)
        } catch (e: ParseException) {
            // Only the one thrown error is reported, and the lexer's source map is returned even
            // on failure.
            ParseResult.Invalid(
                errors = listOf(ParseError(e.loc, e.endLoc, e.message)),
                sourceMap = lexResult.sourceMap
            )
        }
    }
}
