package xdl.defaults

import xdl.data.ast.NamedBlock

/** A named rule: its key and key span, its block, and its optional doc comment. */
data class NamedRule(
    val name: String,
    val keyLoc: Int,
    val keyEndLoc: Int,
    val rule: NamedBlock,
    val doc: String?,
)
