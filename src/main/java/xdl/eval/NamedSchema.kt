package xdl.eval

/** A schema source and the name of its document. */
data class NamedSchema(val documentName: String, val source: String)
