package xdl.schema.ast

/** A top-level declaration with its doc comments and name. */
sealed interface TopLevelDecl : SchemaNode {
    val docs: List<DocComment>
    val name: Identifier
}
