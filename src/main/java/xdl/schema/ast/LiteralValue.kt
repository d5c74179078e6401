package xdl.schema.ast

/** A literal in a default value or a predicate. */
sealed interface LiteralValue : SchemaNode
