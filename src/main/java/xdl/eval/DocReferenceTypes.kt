package xdl.eval

import xdl.schema.ast.SchemaFile
import xdl.schema.ast.importParts
import xdl.schema.ast.packageParts
import xdl.text.DocReferenceSite
import xdl.text.DocSegment

/** What a doc reference may name. */
enum class DocDeclKind { Root, Record, Extension, Trait, Union, Refinement, TransparentAlias }

/** Where a doc comment stands: its file's package and imports, and the declaration it documents. */
data class DocScope(
    val packageParts: List<String>,
    val imports: List<List<String>>,
    val enclosingDecl: QName? = null,
) {
    companion object {
        fun of(file: SchemaFile, enclosingDecl: QName? = null): DocScope =
            DocScope(file.packageParts, file.importParts, enclosingDecl)
    }
}

/** What a doc reference resolves to. */
sealed interface DocResolution {
    data class Resolved(val target: DocTarget) : DocResolution

    /** A reference that resolves to nothing, or to more than one thing; it becomes a warning. */
    sealed interface Problem : DocResolution {
        val message: String
        val code: String?
    }

    data class Unresolved(override val message: String, val suggestions: List<String>) : Problem {
        override val code: String get() = "W-DOC-UNRESOLVED"
    }

    data class Ambiguous(val candidates: List<QName>, override val message: String) : Problem {
        override val code: String get() = "W-DOC-AMBIGUOUS"
    }
}

/** A reference of a schema document with its resolution and its span in the source. */
data class ResolvedDocReference(
    val site: DocReferenceSite,
    val resolution: DocResolution,
    val documentName: String,
    val loc: Int,
    val endLoc: Int,
    val segments: List<DocSegment>,
)
