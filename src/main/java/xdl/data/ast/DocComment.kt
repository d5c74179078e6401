package xdl.data.ast

/** The text of a run of `///` lines, joined by `\n`. */
data class DocComment(
    val text: String,
    override val loc: Int,
    override val endLoc: Int,
) : DataNode
