package xdl.gradleplugin.internal

import xdl.gradleplugin.ParsedSchema
import xdl.schema.ast.ExtensionDecl
import xdl.schema.ast.RecordDecl
import xdl.schema.ast.RootDecl
import xdl.schema.ast.TraitDecl
import xdl.schema.ast.TypeAliasDecl

/**
 * The shared schema universe: the parsed declarations of every schema file the
 * generation consumes, grouped by kind, in the order those files were given.
 */
class SchemaUniverse private constructor(
    val files: List<ParsedSchema>,
    val roots: List<DeclEntry<RootDecl>>,
    val records: List<DeclEntry<RecordDecl>>,
    val traits: List<DeclEntry<TraitDecl>>,
    val extensions: List<DeclEntry<ExtensionDecl>>,
    val typeAliases: List<DeclEntry<TypeAliasDecl>>,
) {
    companion object {
        /**
         * The universe over every schema the generation consumes, concrete roots included.
         */
        fun build(files: List<ParsedSchema>): SchemaUniverse {
            val roots = mutableListOf<DeclEntry<RootDecl>>()
            val records = mutableListOf<DeclEntry<RecordDecl>>()
            val traits = mutableListOf<DeclEntry<TraitDecl>>()
            val extensions = mutableListOf<DeclEntry<ExtensionDecl>>()
            val typeAliases = mutableListOf<DeclEntry<TypeAliasDecl>>()
            // Entries follow the order of the given files, and within each file the order of its
            // decls. Each entry keeps its ParsedSchema so the decl can be traced back to its file.
            files.forEach { parsed ->
                parsed.file.decls.forEach { decl ->
                    when (decl) {
                        is RootDecl -> roots += DeclEntry(parsed, decl)
                        is RecordDecl -> records += DeclEntry(parsed, decl)
                        is TraitDecl -> traits += DeclEntry(parsed, decl)
                        is ExtensionDecl -> extensions += DeclEntry(parsed, decl)
                        is TypeAliasDecl -> typeAliases += DeclEntry(parsed, decl)
                    }
                }
            }
            // Files are kept as given, including those that contribute no decls.
            return SchemaUniverse(files, roots, records, traits, extensions, typeAliases)
        }
    }
}
