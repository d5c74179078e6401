package xdl.data.ast

/** A whole `.xdl` file: its top-level blocks; it spans the whole source. */
data class ConfigFile(
    val bodies: List<NamedBlock>,
    override val loc: Int,
    override val endLoc: Int,
) : DataNode
