/*
 * Holds the outcome of parsing one schema source: either the parsed file or its errors, each
 * paired with the lexer's source map.
 */
package xdl.schema

import xdl.schema.ast.SchemaFile
import xdl.text.ParseError
import xdl.text.SourceMap

sealed class ParseResult {
    abstract val sourceMap: SourceMap

    data class Valid(
        val file: SchemaFile,
        override val sourceMap: SourceMap
    ) : ParseResult()

    data class Invalid(
        val errors: List<ParseError>,
        override val sourceMap: SourceMap
    ) : ParseResult()
}
