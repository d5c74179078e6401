package xdl.data.ast

/** Every `.xdl` AST node spans the half-open source range `[loc, endLoc)`. */
interface DataNode {
    val loc: Int
    val endLoc: Int
}
