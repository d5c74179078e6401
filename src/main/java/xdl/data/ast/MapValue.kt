package xdl.data.ast

/** `[k: v, …]`, or `[:]` when empty. */
data class MapValue(val entries: List<MapEntry>, override val loc: Int, override val endLoc: Int) : Value

/** One `key: value` entry of a map, with the doc comment written before it. */
data class MapEntry(
    val key: Value,
    val value: Value,
    override val loc: Int,
    override val endLoc: Int,
    val docComment: DocComment? = null,
) : DataNode
