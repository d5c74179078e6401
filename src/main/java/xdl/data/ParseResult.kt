/*
 * Holds the outcome of parsing one document, either its syntax tree or its errors, and keeps the
 * source map in both cases.
 */
package xdl.data

import xdl.data.ast.ConfigFile
import xdl.text.ParseError
import xdl.text.SourceMap

sealed class ParseResult {
    abstract val sourceMap: SourceMap

    data class Valid(
        val file: ConfigFile,
        override val sourceMap: SourceMap
    ) : ParseResult()

    data class Invalid(
        val errors: List<ParseError>,
        override val sourceMap: SourceMap
    ) : ParseResult()
}
