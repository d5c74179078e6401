package xdl.data.ast

/** A name as written. */
data class Identifier(
    val name: String,
    override val loc: Int,
    override val endLoc: Int,
) : DataNode
