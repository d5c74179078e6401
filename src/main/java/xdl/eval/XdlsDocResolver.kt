package xdl.eval

import xdl.schema.ast.DocComment
import xdl.schema.ast.ExtensionDecl
import xdl.schema.ast.PropertyDecl
import xdl.schema.ast.RecordDecl
import xdl.schema.ast.RootDecl
import xdl.schema.ast.SchemaFile
import xdl.schema.ast.TopLevelDecl
import xdl.schema.ast.TraitDecl
import xdl.schema.ast.TypeAliasDecl
import xdl.schema.ast.UnionType
import xdl.schema.ast.packageParts
import xdl.text.DocKindPrefix
import xdl.text.DocReferenceScanner
import xdl.text.DocReferenceSite
import xdl.text.DocSegment
import xdl.text.DocTextMap
import xdl.text.SourceMap

/**
 * Resolves the path-based [DocReferenceSite]s in `.xdls` doc comments against the registry and
 * computes their source spans by composing the parser's [SourceMap] text with [DocTextMap].
 *
 * ## Grammar
 *
 * A single-segment site names a member of the enclosing declaration (a property of the enclosing
 * block, a branch of the enclosing union) or — failing that — a declaration in the enclosing
 * file's package or a directly imported one. A multi-segment site names a declaration by its
 * qualified name, or a declaration followed by exactly one of its members.
 */
class XdlsDocResolver(
    private val registry: SchemaRegistry,
    /** Whether unresolved references carry did-you-mean suggestions. */
    private val suggest: Boolean = true,
) {
    /** Resolves one site written in [scope]. Convenience for callers without precomputed scope names. */
    fun resolve(site: DocReferenceSite, scope: DocScope): DocResolution =
        resolve(site, scope, ScopeNames(scope))

    private fun resolve(site: DocReferenceSite, scope: DocScope, names: ScopeNames): DocResolution {
        val parts = site.segments.map { it.text }
        val prefix = site.kindPrefix
        if (prefix != null) return resolvePrefixed(site, parts, prefix, scope, names)
        // A kind prefix takes precedence over the segment count, so a prefixed single name never
        // goes through member lookup.
        return if (parts.size == 1) resolveBare(site, parts, scope, names)
        else resolveDotted(site, parts, scope, names)
    }

    private fun resolveBare(
        site: DocReferenceSite,
        parts: List<String>,
        scope: DocScope,
        names: ScopeNames,
    ): DocResolution {
        // The enclosing declaration's members are tried first, so a property or branch shares a
        // name with a declaration shadows that declaration.
        memberIn(scope.enclosingDecl, parts[0]).resolution(site)?.let { return it }
        return lookupDeclPath(parts, scope).resolution(site)
            ?: unresolved(site) { names.declNames + memberNames(scope.enclosingDecl) }
    }

    private fun resolveDotted(
        site: DocReferenceSite,
        segments: List<String>,
        scope: DocScope,
        names: ScopeNames,
    ): DocResolution {
        lookupDeclPath(segments, scope).resolution(site)?.let { return it }
        val member = segments.last()
        // Otherwise the last segment is read as a member of the declaration the rest names.
        when (val owner = lookupDeclPath(segments.dropLast(1), scope)) {
            is Lookup.Found -> {
                val ownerDecl = owner.value
                // A failed member lookup reports just the member text and suggests from the
                // owner's members, not from declaration names.
                return memberIn(ownerDecl, member).resolution(site) ?: unresolved(site, member) {
                    memberNames(ownerDecl.qname)
                }
            }
            is Lookup.Ambiguous -> return ambiguous(site, owner.candidates)
            Lookup.None -> {}
        }
        // A shorter prefix names a declaration: the path chases through more than one member.
        for (prefixLength in segments.size - 2 downTo 1) {
            if (lookupDeclPath(segments.take(prefixLength), scope) !is Lookup.Found) continue
            return DocResolution.Unresolved(
                "unresolved doc reference '${site.name}'; a doc reference names at most one member " +
                    "after the declaration — name the property's type instead",
                emptyList(),
            )
        }
        // No prefix names a declaration, so the whole name is compared against the declarations
        // nameable bare.
        return unresolved(site) { names.declNames }
    }

    private fun resolvePrefixed(
        site: DocReferenceSite,
        parts: List<String>,
        prefix: DocKindPrefix,
        scope: DocScope,
        names: ScopeNames,
    ): DocResolution {
        val kind = when (prefix) {
            DocKindPrefix.Root -> DocDeclKind.Root
            DocKindPrefix.Extension -> DocDeclKind.Extension
        }
        // A declaration of the prefixed kind comes first; a block name is the fallback.
        lookupDeclPath(parts, scope) { it.kind == kind }.resolution(site)?.let { return it }
        if (parts.size == 1) {
            val blockName = parts[0]
            // A single segment may name a block. A collision is ambiguous, never a pick.
            val declarers = when (kind) {
                DocDeclKind.Root ->
                    registry.rootsWithBlockName(blockName).map { it.qname }
                else ->
                    registry.findExtensionsByBlockName(blockName).map { it.qname }
            }
            // Exactly one declarer resolves. With none, control falls through to the unresolved
            // report.
            declarers.singleOrNull()?.let { return DocResolution.Resolved(DocTarget.Decl(it, kind)) }
            if (declarers.size > 1) {
                // Sorting keeps the message stable whatever order the registry returns the
                // declarers in.
                val qnames = declarers.sortedBy { it.toString() }
                return DocResolution.Ambiguous(
                    qnames,
                    "ambiguous doc reference '${site.name}'; the block name is declared by " +
                        qnames.joinToString(", ") { "'$it'" },
                )
            }
        }
        // Suggestions are matched against the whole path, because the candidates are display texts
        // such as last name segments and block names.
        return unresolved(site, site.path) { prefixedCandidates(kind, scope).map { it.first } }
    }

    /**
     * Resolves every site in one document. `documentName` is the document dotted name,
     * [file] its parsed form and [sourceMap] the same text's offset map.
     */
    fun resolveDocument(
        documentName: String,
        file: SchemaFile,
        sourceMap: SourceMap,
    ): List<ResolvedDocReference> {
        val out = ArrayList<ResolvedDocReference>()
        // declNames depends only on the package and imports, so one instance built from the file
        // scope serves every run and is computed lazily at most once.
        val names = ScopeNames(DocScope.of(file)) // the package component is shared by every run
        for ((doc, scope) in docPositions(file)) {
            resolveRun(documentName, sourceMap.text, doc, scope, names, out)
        }
        return out
    }

    /** Resolves the sites of the doc comment that contains [cursor], if any. */
    fun resolveAt(
        documentName: String,
        file: SchemaFile,
        sourceMap: SourceMap,
        cursor: Int,
    ): List<ResolvedDocReference> {
        // Both ends are inclusive, so a cursor just after the comment's last character still
        // matches. The first comment containing the cursor wins.
        val (doc, scope) = docPositions(file)
            .firstOrNull { cursor >= it.first.loc && cursor <= it.first.endLoc }
            ?: return emptyList()
        val out = ArrayList<ResolvedDocReference>()
        resolveRun(documentName, sourceMap.text, doc, scope, ScopeNames(scope), out)
        return out
    }

    /** One doc run. The offset map is built from the source text and the doc's start offset. */
    private fun resolveRun(
        documentName: String,
        source: String,
        doc: DocComment,
        scope: DocScope,
        names: ScopeNames,
        out: MutableList<ResolvedDocReference>,
    ) {
        val sites = DocReferenceScanner.scan(doc.text)
        // The offset map is built only when there is at least one site.
        if (sites.isEmpty()) return
        val map = DocTextMap.of(source, doc.loc)
        for (site in sites) {
            out += ResolvedDocReference(
                site,
                resolve(site, scope, names),
                documentName,
                map.sourceOffset(site.start),
                map.sourceOffset(site.end),
                sourceSegments(site, map),
            )
        }
    }

    /** Every problem reference of one document, shaped as a registry warning. */
    fun warningsFor(
        documentName: String,
        file: SchemaFile,
        sourceMap: SourceMap,
    ): List<RegistryWarning> =
        warnings(resolveDocument(documentName, file, sourceMap))

    /** Problem references (unresolved or ambiguous) shaped as registry warnings. */
    fun warnings(references: List<ResolvedDocReference>): List<RegistryWarning> =
        references.mapNotNull { ref ->
            (ref.resolution as? DocResolution.Problem)?.let {
                RegistryWarning(
                    ref.loc,
                    ref.documentName,
                    it.message,
                    ref.endLoc,
                    it.code,
                )
            }
        }

    // ── Declaration lookup ────────────────────────────────────────────

    /**
     * The out variance lets a Lookup<DocTarget.Decl> be passed where resolution expects
     * Lookup<DocTarget>.
     */
    private sealed interface Lookup<out T : DocTarget> {
        data class Found<T : DocTarget>(val value: T) : Lookup<T>

        data class Ambiguous(val candidates: List<QName>) : Lookup<Nothing>

        data object None : Lookup<Nothing>
    }

    private fun Lookup<DocTarget>.resolution(site: DocReferenceSite): DocResolution? = when (this) {
        is Lookup.Found -> DocResolution.Resolved(value)
        is Lookup.Ambiguous -> ambiguous(site, candidates)
        Lookup.None -> null
    }

    /**
     * Resolves [parts] to a declaration satisfying [accept]. A multi-segment path is a qualified
     * name; a bare name is looked up in the scope's package first, then through the imports,
     * where several hits are ambiguous.
     */
    private fun lookupDeclPath(
        parts: List<String>,
        scope: DocScope,
        accept: (DocTarget.Decl) -> Boolean = { true },
    ): Lookup<DocTarget.Decl> {
        // An empty path, possible through declFor, finds nothing.
        if (parts.isEmpty()) return Lookup.None
        if (parts.size > 1) {
            // A multi-segment path is taken as an exact qualified name. The scope's package and
            // imports are never prepended.
            val decl = declAt(QName(parts))
            return if (decl != null && accept(decl)) Lookup.Found(decl) else Lookup.None
        }

        val name = parts[0]
        // A hit in the scope's own package wins outright. Imports are not consulted, so a
        // same-named import never makes the name ambiguous.
        declAt(QName(scope.packageParts + name))?.takeIf(accept)?.let { return Lookup.Found(it) }

        val viaImports = scope.imports
            .mapNotNull { declAt(QName(it + name))?.takeIf(accept) }
            .distinct()
        return when (viaImports.size) {
            0 -> Lookup.None
            1 -> Lookup.Found(viaImports[0])
            else -> Lookup.Ambiguous(viaImports.map { it.qname })
        }
    }

    /**
     * The tables are checked in a fixed order: root, record, extension, trait, alias. If one
     * qualified name appears in several tables, the first match decides the kind.
     */
    private fun declAt(qname: QName): DocTarget.Decl? = when {
        registry.resolveRootByQName(qname) != null -> DocTarget.Decl(qname, DocDeclKind.Root)
        registry.resolveRecord(qname) != null -> DocTarget.Decl(qname, DocDeclKind.Record)
        registry.resolveExtensionByQName(qname) != null -> DocTarget.Decl(qname, DocDeclKind.Extension)
        registry.resolveTrait(qname) != null -> DocTarget.Decl(qname, DocDeclKind.Trait)
        else -> registry.typeAliases()[qname]?.let { DocTarget.Decl(qname, aliasKind(it, qname)) }
    }

    /**
     * Type aliases share one table in the registry, so the kind is rederived from the aliased
     * type: a union or refinement carrying this name, otherwise a transparent alias.
     */
    private fun aliasKind(type: ResolvedType, qname: QName): DocDeclKind = when {
        // The name must match too. For an alias B whose resolved type is a union named A,
        // aliasName is A, so B is a transparent alias rather than a union.
        type is ResolvedUnion && type.aliasName == qname -> DocDeclKind.Union
        type is ResolvedRefinement && type.aliasName == qname -> DocDeclKind.Refinement
        else -> DocDeclKind.TransparentAlias
    }

    // ── Member resolution ─────────────────────────────────────────────

    private fun memberIn(owner: QName?, name: String): Lookup<DocTarget> =
        owner?.let { declAt(it) }?.let { memberIn(it, name) } ?: Lookup.None

    private fun memberIn(owner: DocTarget.Decl, name: String): Lookup<DocTarget> {
        // Unions have no properties, so they must branch off here before propertiesOf, which
        // returns null for them.
        if (owner.kind == DocDeclKind.Union) return branchIn(owner.qname, name)
        val properties = propertiesOf(owner) ?: return Lookup.None
        val property = properties.firstOrNull { it.name == name } ?: return Lookup.None
        return Lookup.Found(
            DocTarget.Property(
                owner.qname,
                owner.kind,
                property.name,
                declaringTraitOf(owner, property),
                property.type,
            ),
        )
    }

    private fun branchIn(union: QName, name: String): Lookup<DocTarget> {
        val decl = registry.typeAliases()[union] as? ResolvedUnion ?: return Lookup.None
        val branches = decl.branches
        // Branches without a name (branchName null) never match. With several hits, only record
        // and refinement branches have qualified names, so the candidate list may be shorter than
        // the hit count.
        val hits = branches.withIndex().filter { branchName(it.value) == name }
        return when (hits.size) {
            0 -> Lookup.None
            1 -> Lookup.Found(DocTarget.Branch(union, hits[0].index, hits[0].value))
            else -> Lookup.Ambiguous(hits.mapNotNull { branchQName(it.value) })
        }
    }

    private fun propertiesOf(owner: DocTarget.Decl): List<ResolvedProperty>? = when (owner.kind) {
        DocDeclKind.Root -> registry.resolveRootByQName(owner.qname)?.rootProperties
        DocDeclKind.Record -> registry.resolveRecord(owner.qname)?.properties
        DocDeclKind.Extension -> registry.resolveExtensionByQName(owner.qname)?.rootProperties
        DocDeclKind.Trait -> registry.resolveTrait(owner.qname)?.properties
        else -> null
    }

    /** The trait that declared [property], when it was inherited rather than written directly on the owner. */
    private fun declaringTraitOf(owner: DocTarget.Decl, property: ResolvedProperty): QName? {
        val traits = when (owner.kind) {
            DocDeclKind.Root -> registry.resolveRootByQName(owner.qname)?.traits
            DocDeclKind.Record -> registry.resolveRecord(owner.qname)?.traits
            DocDeclKind.Extension -> registry.resolveExtensionByQName(owner.qname)?.traits
            else -> null
        } ?: return null
        // Inheritance is detected by identity. Only a property that is the very same instance as
        // one in a trait's list is attributed to that trait. An equal property written directly on
        // the owner yields null.
        return traits.firstOrNull { trait -> trait.properties.any { it === property } }?.qname
    }

    /**
     * The message names the distinct packages, sorted, not the full candidate names.
     */
    private fun ambiguous(site: DocReferenceSite, candidates: List<QName>): DocResolution =
        DocResolution.Ambiguous(
            candidates,
            "ambiguous doc reference '${site.name}'; " +
                "defined in ${candidates.map { it.parts.dropLast(1).joinToString(".") }.distinct().sorted().joinToString(", ") { "'$it'" }}",
        )

    private fun unresolved(
        site: DocReferenceSite,
        unknown: String = site.name,
        candidates: () -> List<String>,
    ): DocResolution {
        // The candidate list is built only when suggestions are enabled.
        val suggestions = if (suggest) DidYouMean.suggestNames(unknown, candidates().distinct()) else emptyList()
        return DocResolution.Unresolved(
            "unresolved doc reference '${site.name}'${DidYouMean.formatSuffix(suggestions) ?: ""}",
            suggestions,
        )
    }

    // ── Spans ─────────────────────────────────────────────────────────

    /**
     * Per-segment source spans, or empty when a mapped span's length does not match its
     * segment's text.
     */
    private fun sourceSegments(site: DocReferenceSite, map: DocTextMap): List<DocSegment> {
        val out = ArrayList<DocSegment>(site.segments.size)
        for (segment in site.segments) {
            val loc = map.sourceOffset(segment.start)
            val endLoc = map.sourceOffset(segment.end)
            // One segment whose mapped span differs in length from its text drops the spans for
            // the whole site. Callers never get a partial list that mixes correct and skewed
            // segments.
            if (endLoc - loc != segment.text.length) return emptyList()
            out += DocSegment(segment.index, segment.text, loc, endLoc)
        }
        return out
    }

    // ── Candidate enumeration ─────────────────────────────────────────

    /** Every declaration nameable bare from [scope], for completion. */
    fun declsInScope(scope: DocScope): List<DocTarget.Decl> =
        ScopeNames(scope).declNames.distinct().mapNotNull { declFor(listOf(it), scope) }

    fun declFor(path: List<String>, scope: DocScope): DocTarget.Decl? =
        (lookupDeclPath(path, scope) as? Lookup.Found)?.value

    fun membersOf(owner: QName): List<DocTarget> {
        val decl = declAt(owner) ?: return emptyList()
        if (decl.kind == DocDeclKind.Union) {
            val union = registry.typeAliases()[owner] as? ResolvedUnion ?: return emptyList()
            val branches = union.branches
            // The index is the branch's position in the full list, so it stays correct after
            // unnamed branches are skipped.
            return branches.withIndex().mapNotNull { (index, type) ->
                if (branchName(type) == null) null else DocTarget.Branch(owner, index, type)
            }
        }
        return (propertiesOf(decl) ?: emptyList()).map { property ->
            DocTarget.Property(
                owner,
                decl.kind,
                property.name,
                declaringTraitOf(decl, property),
                property.type,
            )
        }
    }

    /**
     * Candidates for a `{root:…}` / `{extension:…}` reference: roots when [kind] is a root,
     * extensions otherwise. Returns `(display, decl)` pairs; `display` is the text a reference
     * needs. Declarations in the scope's packages are offered by their last name segment,
     * then declarations by their block name.
     */
    fun prefixedCandidates(kind: DocDeclKind, scope: DocScope): List<Pair<String, DocTarget.Decl>> {
        val declared: List<Pair<QName, String>> = when (kind) {
            DocDeclKind.Root -> registry.allRoots().map { it.qname to it.blockName }
            else -> registry.allExtensions().map { it.qname to it.blockName }
        }
        return buildList {
            // Declaration names from the scope's packages.
            for ((qname, _) in declared) {
                // A declaration's package is its qualified name minus the last segment.
                if (qname.parts.dropLast(1) in scopePackages(scope))
                    add(qname.last to DocTarget.Decl(qname, kind))
            }
            // Block names; a root's only when its block name resolves to that root.
            for ((qname, blockName) in declared) {
                val resolves = when (kind) {
                    // Roots that share a block name are offered by it only for the root
                    // resolveRoot actually picks. Every extension's block name is offered.
                    DocDeclKind.Root -> registry.resolveRoot(blockName)?.qname == qname
                    else -> true
                }
                if (resolves) add(blockName to DocTarget.Decl(qname, kind))
            }
        }
    }

    private fun scopePackages(scope: DocScope): Set<List<String>> =
        HashSet<List<String>>(scope.imports.size + 1).apply {
            add(scope.packageParts)
            addAll(scope.imports)
        }

    /** Declaration names reachable from [scope], filtered to what it can name bare. */
    private inner class ScopeNames(scope: DocScope) {
        private val packages: Set<List<String>> = scopePackages(scope)

        val declNames: List<String> by lazy {
            // The capacity is only a sizing hint. The list grows past it as needed.
            buildList(registry.allRecords().size + registry.allTraits().size + 8) {
                fun take(qname: QName) {
                    if (qname.parts.dropLast(1) in packages) add(qname.last)
                }
                registry.allRoots().forEach { take(it.qname) }
                registry.allRecords().forEach { take(it.qname) }
                registry.allExtensions().forEach { take(it.qname) }
                registry.allTraits().forEach { take(it.qname) }
                registry.typeAliases().keys.forEach { take(it) }
            }
        }
    }

    private fun memberNames(owner: QName?): List<String> {
        val decl = owner?.let { declAt(it) } ?: return emptyList()
        // Unions get null from propertiesOf and fall through to their branch names. Other kinds
        // with no properties give an empty list.
        propertiesOf(decl)?.let { return it.map { p -> p.name } }
        if (decl.kind == DocDeclKind.Union) {
            val union = registry.typeAliases()[decl.qname] as? ResolvedUnion ?: return emptyList()
            return union.branches.mapNotNull { branchName(it) }
        }
        return emptyList()
    }

    companion object {
        /** Every doc comment of [file], paired with the scope its references resolve in. */
        fun docPositions(file: SchemaFile): List<Pair<DocComment, DocScope>> {
            val out = ArrayList<Pair<DocComment, DocScope>>()
            val pkg = file.packageParts
            for (decl in file.decls) {
                // Property and branch docs share their declaration's scope, so their bare names
                // resolve against that declaration's members.
                val scope = DocScope.of(file, QName(pkg + decl.name.name))
                for (doc in decl.docs) out += doc to scope
                for (property in getDocProperties(decl)) {
                    for (doc in property.docs) out += doc to scope
                }
                // A union's branches carry their own docs.
                if (decl is TypeAliasDecl) {
                    val type = decl.type
                    if (type is UnionType) {
                        for (branch in type.branches) {
                            for (doc in branch.docs) out += doc to scope
                        }
                    }
                }
            }
            return out
        }

        private fun getDocProperties(decl: TopLevelDecl): List<PropertyDecl> = when (decl) {
            is RootDecl -> decl.root.properties
            is ExtensionDecl -> decl.root.properties
            is RecordDecl -> decl.properties
            is TraitDecl -> decl.properties
            is TypeAliasDecl -> emptyList()
        }

        /** The name a union branch is referenced by, or null when the branch has none. */
        fun branchName(type: ResolvedType): String? = when (type) {
            is ResolvedRecord -> type.qname.last
            is ResolvedRefinement -> type.aliasName.last
            is ResolvedPrimitive -> type.kind.name
            is ResolvedList -> "[]"
            is ResolvedMap -> "[:]"
            else -> null
        }

        fun branchQName(type: ResolvedType): QName? = when (type) {
            is ResolvedRecord -> type.qname
            is ResolvedRefinement -> type.aliasName
            else -> null
        }
    }
}
