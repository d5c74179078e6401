package xdl.data.ast

/** `name value` inside a block; `name: value` and `name = value` mean the same. */
data class PropertyAssignment(
    val name: Identifier,
    val value: Value,
    override val loc: Int,
    override val endLoc: Int,
) : DataNode
