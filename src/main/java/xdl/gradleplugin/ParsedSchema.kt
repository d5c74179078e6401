package xdl.gradleplugin

import xdl.schema.ast.SchemaFile
import xdl.text.SourceMap

/** A parsed schema document together with its source map. */
data class ParsedSchema(
    val documentName: String,
    val file: SchemaFile,
    val sourceMap: SourceMap,
)
