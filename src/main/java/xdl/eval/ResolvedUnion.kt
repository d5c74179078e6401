/*
 * Holds a union alias, its branch types and optional per-branch docs.
 */
package xdl.eval

import xdl.schema.ast.DocComment

data class ResolvedUnion(
    val aliasName: QName,
    val branches: List<ResolvedType>,
    val branchDocs: List<List<DocComment>> = emptyList(),
) : ResolvedType {
    init {
        // Docs pair with branches by index, or are omitted entirely.
        require(branchDocs.isEmpty() || branchDocs.size == branches.size) {
            "branchDocs must be empty or have the same length as branches"
        }
    }
}
