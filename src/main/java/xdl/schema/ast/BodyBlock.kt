package xdl.schema.ast

// ═══════════════════════════════════════════════════════════════════════════
// Body Blocks
//
// A single `blockName` identifier followed by a brace-enclosed property
// block.
// ═══════════════════════════════════════════════════════════════════════════

/**
 * A body block: a block name followed by braces enclosing property
 * declarations, with its source position (`loc`/`endLoc`).
 */
data class BodyBlock(
    val blockName: Identifier,
    val properties: List<PropertyDecl>,
    override val loc: Int,
    override val endLoc: Int,
) : SchemaNode
