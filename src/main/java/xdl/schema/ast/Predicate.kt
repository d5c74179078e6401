package xdl.schema.ast

/** The predicate of a refinement. */
sealed interface Predicate : SchemaNode
