package xdl.data.ast

/** A value: a literal, a name, a list, a map or a block. */
sealed interface Value : DataNode
