package xdl.schema.ast

/** Every schema AST node spans the half-open source range `[loc, endLoc)`. */
interface SchemaNode {
    val loc: Int
    val endLoc: Int
}
