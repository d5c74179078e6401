package xdl.gradleplugin

import xdl.text.SourceMap

/**
 * A code-generation error tied to a location in an XDL[S] document. Its message is prefixed with the document name
 * and the location resolved through the source map, when one is given.
 */
class CodegenException(
    /** The name of the document the error refers to. */
    val documentName: String,
    /** The location in the document, resolved through [sourceMap] when present. */
    val loc: Int,
    private val sourceMap: SourceMap?,
    message: String,
) : RuntimeException(locatedMessage(documentName, loc, sourceMap, message))
