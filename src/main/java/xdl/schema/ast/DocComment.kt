package xdl.schema.ast

// ═══════════════════════════════════════════════════════════════════════════
// Documentation Comments
// ═══════════════════════════════════════════════════════════════════════════

/**
 * Documentation comment: its text content and source position.
 */
data class DocComment(
    val text: String,
    override val loc: Int,
    override val endLoc: Int,
) : SchemaNode
