package xdl.gradleplugin

import xdl.text.SourceMap
import xdl.text.locationPrefix

/**
 * Without a source map, locationPrefix receives a null location.
 */
internal fun locatedMessage(documentName: String, loc: Int, sourceMap: SourceMap?, message: String): String =
    "${locationPrefix(documentName, sourceMap?.resolve(loc))}:$message"
