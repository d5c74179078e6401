package xdl.schema.ast

/** A type as written. */
sealed interface TypeExpr : SchemaNode
