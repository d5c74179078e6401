package xdl.gradleplugin.internal

import xdl.schema.ast.SchemaFile
import xdl.schema.ast.importParts
import xdl.schema.ast.packageParts

/** The package and imports of a [SchemaFile], the scope that names inside it are resolved against. */
data class FileScope(val packageParts: List<String>, val imports: List<List<String>>) {
    companion object {
        /**
         * Takes the package and import parts directly from the file, without resolving anything.
         */
        fun of(file: SchemaFile): FileScope =
            FileScope(file.packageParts, file.importParts)
    }
}
