package xdl.eval

import xdl.schema.ast.SchemaFile
import xdl.text.SourceMap

/** A schema already parsed, with the name of its document. */
data class ParsedNamedSchema(val documentName: String, val file: SchemaFile, val sourceMap: SourceMap)
