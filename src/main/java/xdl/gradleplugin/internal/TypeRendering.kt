package xdl.gradleplugin.internal

import xdl.eval.PrimitiveKind
import xdl.eval.QName
import xdl.eval.ResolvedExtension
import xdl.eval.ResolvedRecord
import xdl.eval.ResolvedRefinement
import xdl.eval.ResolvedRoot
import xdl.eval.ResolvedType
import xdl.eval.ResolvedUnion
import xdl.eval.SchemaRegistry
import xdl.eval.ResolvedPrimitive
import xdl.schema.ast.QualifiedName
import xdl.schema.ast.SetMembershipPredicate
import xdl.schema.ast.SymbolLiteral
import xdl.schema.ast.TopLevelDecl
import xdl.schema.ast.TraitDecl
import xdl.schema.ast.TypeAliasDecl
import xdl.schema.ast.packageParts

/** What the generator knows of the declarations it renders and refers to. */
object TypeRendering {
    /** A declaration of the lookup universe. */
    sealed interface Entry {
        val qname: QName
        val decl: DeclEntry<TopLevelDecl>
    }

    /** A root, record or extension: a facade. */
    class ScopeEntry(override val qname: QName, override val decl: DeclEntry<TopLevelDecl>) : Entry

    /** A trait: an interface the facades of its scopes extend. */
    class TraitEntry(override val qname: QName, override val decl: DeclEntry<TraitDecl>) : Entry

    /** A type alias: a union, a refinement or a transparent alias. */
    class AliasEntry(override val qname: QName, override val decl: DeclEntry<TypeAliasDecl>) : Entry

    /**
     * The entries of [lookup] (own and imported schemas); [own] holds the declarations generated
     * here. Names resolve as the registry resolves them: dotted names exactly, bare names in the
     * file's package first, then through its imported packages.
     */
    class Context(own: SchemaUniverse, lookup: SchemaUniverse, val registry: SchemaRegistry) {
        val entries: Map<QName, Entry> = buildMap {
            fun qname(entry: DeclEntry<TopLevelDecl>) = QName(entry.origin.file.packageParts + entry.decl.name.name)
            (lookup.roots + lookup.records + lookup.extensions).forEach { put(qname(it), ScopeEntry(qname(it), it)) }
            lookup.traits.forEach { put(qname(it), TraitEntry(qname(it), it)) }
            lookup.typeAliases.forEach { put(qname(it), AliasEntry(qname(it), it)) }
        }

        private val ownDecls: Set<QName> =
            own.files.flatMapTo(HashSet()) { file -> file.file.decls.map { QName(file.file.packageParts + it.name.name) } }

        fun resolve(name: QualifiedName, file: FileScope): QName? {
            val parts = name.parts.map { it.name }
            if (parts.size > 1) return QName(parts).takeIf { it in entries }
            QName(file.packageParts + parts).takeIf { it in entries }?.let { return it }
            return file.imports.map { QName(it + parts) }.filter { it in entries }.distinct().singleOrNull()
        }

        /** The declaration whose Java type stands for [type], following transparent aliases; null when none has one. */
        fun generatingDecl(type: QName): QName? = when (entries[type]) {
            is ScopeEntry, is TraitEntry -> type
            is AliasEntry -> generatingDecl(registry.typeAliases()[type])
            null -> null
        }

        /** The declaration whose Java type stands for [resolved]; null when none has one. */
        fun generatingDecl(resolved: ResolvedType?): QName? = when (resolved) {
            is ResolvedRoot -> resolved.qname
            is ResolvedRecord -> resolved.qname
            is ResolvedExtension -> resolved.qname
            is ResolvedUnion -> resolved.aliasName
            is ResolvedRefinement -> resolved.aliasName.takeIf { symbolSet(resolved) != null }
            else -> null
        }

        fun generatesHere(decl: QName): Boolean = decl in ownDecls
    }

    /** The symbols of `symbol where it in [:a, :b]`, which becomes a Java enum; null for any other refinement. */
    fun symbolSet(type: ResolvedRefinement): List<String>? {
        val predicate = type.predicate as? SetMembershipPredicate ?: return null
        if ((type.base as? ResolvedPrimitive)?.kind != PrimitiveKind.Symbol) return null
        return predicate.values.map { (it as? SymbolLiteral)?.value ?: return null }
    }
}
