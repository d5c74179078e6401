package xdl.data.ast

/** `{ … }`: a record literal, an extension activation or a block of list and map operations. */
class AnonymousBlock(
    val properties: List<PropertyAssignment>,
    override val loc: Int,
    override val endLoc: Int,
) : Value
