package xdl.schema

/**
 * loc is compared with comment offsets, so both must count positions in the same source text.
 */
data class Token(
    val kind: TokenKind,
    val loc: Int,
    val length: Int,
    val payload: Any? = null
)
