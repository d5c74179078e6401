package xdl.data

import xdl.schema.Lexer
import xdl.text.ParseError
import xdl.text.ParseException

/** Parses `.xdl` configs and plugin descriptors; parsing stops at the first error. */
object Parser {
    fun parse(documentName: String, source: String): ParseResult {
        val lexResult = Lexer.lex(source)

        return try {
            val file = DataParserImpl(source, lexResult.tokens).parseFile()
            ParseResult.Valid(file, lexResult.sourceMap)
        } catch (e: ParseException) {
            ParseResult.Invalid(listOf(ParseError(e.loc, e.endLoc, e.message)), lexResult.sourceMap)
        }
    }
}
