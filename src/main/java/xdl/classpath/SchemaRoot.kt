package xdl.classpath

import java.io.File

/** An unpacked directory holding packed schemas under `META-INF/xdl/`, and who it belongs to. */
data class SchemaRoot(val directory: File, val owner: String?)
