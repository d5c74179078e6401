/*
 * Turns schemas into a SchemaRegistry in three phases: build parses raw sources, declare creates
 * an empty resolved object per qualified name, resolveMembers fills in traits, properties,
 * extension targets and alias types, and assemble works out which extensions apply to each scope.
 * Every step shares one errors list through error(). lookup, resolveType and aliasType return null
 * once they have recorded a problem, so callers just skip that element. All state lives in
 * instance fields, so a second build call on the same builder would see the first call's
 * declarations and report each of them as a duplicate.
 */
package xdl.eval.internal

import xdl.eval.EvalError
import xdl.eval.DidYouMean
import xdl.eval.ExtensibleScope
import xdl.eval.NamedSchema
import xdl.eval.ParsedNamedSchema
import xdl.eval.PrimitiveKind
import xdl.eval.QName
import xdl.eval.RegistryBuildResult
import xdl.eval.RegistryWarning
import xdl.eval.ResolvedBoolLiteral
import xdl.eval.ResolvedDefaultRule
import xdl.eval.ResolvedExtension
import xdl.eval.ResolvedFloatLiteral
import xdl.eval.ResolvedIntLiteral
import xdl.eval.ResolvedList
import xdl.eval.ResolvedLiteral
import xdl.eval.ResolvedMap
import xdl.eval.ResolvedPrimitive
import xdl.eval.ResolvedProperty
import xdl.eval.ResolvedRecord
import xdl.eval.ResolvedRefinement
import xdl.eval.ResolvedRoot
import xdl.eval.ResolvedStringLiteral
import xdl.eval.ResolvedSymbolLiteral
import xdl.eval.ResolvedTrait
import xdl.eval.ResolvedType
import xdl.eval.ResolvedUnion
import xdl.eval.SchemaRegistry
import xdl.eval.renderTypeName
import xdl.eval.underlying
import xdl.schema.ParseResult
import xdl.schema.Parser
import xdl.schema.ast.BoolLiteral
import xdl.schema.ast.ComparisonOp
import xdl.schema.ast.ComparisonPredicate
import xdl.schema.ast.ExtensionDecl
import xdl.schema.ast.FloatLiteral
import xdl.schema.ast.IntLiteral
import xdl.schema.ast.ListType
import xdl.schema.ast.LiteralValue
import xdl.schema.ast.MapType
import xdl.schema.ast.MatchesPredicate
import xdl.schema.ast.PredicateSubject
import xdl.schema.ast.PrimitiveType
import xdl.schema.ast.PropertyDecl
import xdl.schema.ast.QualifiedName
import xdl.schema.ast.RangeMembershipPredicate
import xdl.schema.ast.RecordDecl
import xdl.schema.ast.RefinedType
import xdl.schema.ast.RootDecl
import xdl.schema.ast.SchemaNode
import xdl.schema.ast.SetMembershipPredicate
import xdl.schema.ast.StringLiteral
import xdl.schema.ast.SymbolLiteral
import xdl.schema.ast.TopLevelDecl
import xdl.schema.ast.TraitDecl
import xdl.schema.ast.TypeAliasDecl
import xdl.schema.ast.TypeExpr
import xdl.schema.ast.TypeRef
import xdl.schema.ast.UnionType
import xdl.schema.ast.importParts
import xdl.schema.ast.packageParts
import xdl.text.SourceMap
import xdl.text.locationPrefix

/**
 * Builds a [SchemaRegistry] from schemas: every declaration gets its qualified name (package +
 * name), names are resolved in the file's own package first and then through its imported
 * packages, traits are merged into the scopes that take them, and the extensions applicable to
 * each scope are worked out. Any error makes the result [RegistryBuildResult.Errors].
 */
internal class RegistryBuilder(
    private val schemas: List<NamedSchema> = emptyList(),
    private val parsedSchemas: List<ParsedNamedSchema> = emptyList(),
) {
    /**
     * Pairs an AST declaration with its schema, so later phases can resolve names against that
     * file's package and imports and can report errors in the right document.
     */
    private class Declared(val decl: TopLevelDecl, val schema: ParsedNamedSchema)

    /**
     * Collects problems from parsing, declaring and resolving; any entry makes build return Errors
     * instead of a registry.
     */
    private val errors = ArrayList<EvalError>()
    /**
     * Holds an entry for every schema, including ones that failed to parse, so Errors can still
     * place their messages; the registry receives it as well.
     */
    private val sourceMaps = LinkedHashMap<String, SourceMap>()
    /**
     * Holds only the first declaration of each qualified name. Insertion follows schema order, so
     * resolution and error order are deterministic.
     */
    private val declared = LinkedHashMap<QName, Declared>()
    private val roots = LinkedHashMap<QName, ResolvedRoot>()
    private val records = LinkedHashMap<QName, ResolvedRecord>()
    private val traits = LinkedHashMap<QName, ResolvedTrait>()
    private val extensions = LinkedHashMap<QName, ResolvedExtension>()
    /**
     * Cache of alias types that resolved successfully, filled by aliasType.
     */
    private val aliases = LinkedHashMap<QName, ResolvedType>()
    /**
     * Aliases whose resolution is under way; meeting one again means a cycle.
     */
    private val aliasesInProgress = HashSet<QName>()
    /** Aliases that failed to resolve, reported once. */
    private val brokenAliases = HashSet<QName>()
    /**
     * Block-name offset of each root, used only to place shared-block-name warnings.
     */
    private val blockNameLocs = HashMap<ResolvedRoot, Int>()

    fun build(): RegistryBuildResult {
        /**
         * Pre-parsed schemas come first, then raw ones parsed here. A raw schema that fails to
         * parse is dropped after its errors are recorded, while the others are still declared.
         */
        val parsed = parsedSchemas.onEach { sourceMaps[it.documentName] = it.sourceMap } + schemas.mapNotNull(::parse)
        parsed.forEach(::declare)
        /**
         * Members are resolved only when parsing and declaring produced no errors.
         */
        if (errors.isEmpty()) resolveMembers()
        if (errors.isNotEmpty()) return RegistryBuildResult.Errors(errors.toList(), sourceMaps)
        return RegistryBuildResult.Built(assemble())
    }

    private fun parse(schema: NamedSchema): ParsedNamedSchema? {
        val result = Parser.parse(schema.documentName, schema.source)
        // Recorded before the validity check, so the errors of an invalid document can still be
        // resolved to a position.
        sourceMaps[schema.documentName] = result.sourceMap
        return when (result) {
            is ParseResult.Valid -> ParsedNamedSchema(schema.documentName, result.file, result.sourceMap)
            is ParseResult.Invalid -> {
                result.errors.forEach { errors += EvalError(it.loc, schema.documentName, it.message, it.endLoc) }
                null
            }
        }
    }

    /** Creates the resolved object of every declaration; members come later. */
    private fun declare(schema: ParsedNamedSchema) {
        val pkg = schema.file.packageParts
        for (decl in schema.file.decls) {
            // The package parts plus the declared name; package a.b with record C gives a.b.C.
            val qname = QName(pkg + decl.name.name)
            val earlier = declared[qname]
            if (earlier != null) {
                val first = earlier.schema
                // The duplicate is reported at the later declaration, naming where the first one
                // is, and the later one is otherwise ignored.
                error(schema, decl.name, "'$qname' is already declared (at ${locationPrefix(first.documentName, first.sourceMap.resolve(earlier.decl.name.loc))})")
                continue
            }
            declared[qname] = Declared(decl, schema)
            val doc = schema.documentName
            // Scopes and traits get an object with no members yet, so a reference can point at any
            // declaration whatever the file order. Aliases get nothing here; aliasType resolves
            // them on demand.
            when (decl) {
                is RootDecl -> roots[qname] = ResolvedRoot(qname, decl.root.blockName.name, decl.closed, doc, decl.name.loc)
                    .also { blockNameLocs[it] = decl.root.blockName.loc }
                is RecordDecl -> records[qname] = ResolvedRecord(qname, decl.closed, doc, decl.name.loc)
                is TraitDecl -> traits[qname] = ResolvedTrait(qname, decl.closed)
                is ExtensionDecl -> extensions[qname] = ResolvedExtension(qname, decl.root.blockName.name, decl.closed, doc, decl.name.loc)
                is TypeAliasDecl -> Unit
            }
        }
    }

    private fun resolveMembers() {
        // Traits first, so that scopes can take their properties as the same instances.
        for ((qname, trait) in traits) {
            // The trait itself takes no traits, so only its own properties are resolved.
            val d = declared.getValue(qname)
            trait.properties = properties(d.schema, qname, (d.decl as TraitDecl).properties, emptySet())
        }
        // Each scope's traits are resolved before its properties, because properties appends the
        // trait properties. Calling aliasType for every alias resolves and checks even aliases
        // that nothing references.
        for ((qname, d) in declared) {
            when (val decl = d.decl) {
                is RootDecl -> roots.getValue(qname).let {
                    it.traits = withTraits(d.schema, decl.traits)
                    it.rootProperties = properties(d.schema, qname, decl.root.properties, it.traits)
                }
                is RecordDecl -> records.getValue(qname).let {
                    it.traits = withTraits(d.schema, decl.traits)
                    it.properties = properties(d.schema, qname, decl.properties, it.traits)
                }
                is ExtensionDecl -> extensions.getValue(qname).let {
                    it.traits = withTraits(d.schema, decl.traits)
                    it.rootProperties = properties(d.schema, qname, decl.root.properties, it.traits)
                    resolveTargets(d.schema, decl.targetTraits, it)
                }
                is TypeAliasDecl -> aliasType(qname)
                is TraitDecl -> Unit
            }
        }
    }

    /**
     * Unknown names are skipped because lookup already reported them. The LinkedHashSet keeps the
     * listed order, which sets the order in which trait properties are appended, and a repeated
     * trait is reported while its first listing stays.
     */
    private fun withTraits(schema: ParsedNamedSchema, refs: List<TypeRef>): Set<ResolvedTrait> {
        val out = LinkedHashSet<ResolvedTrait>()
        for (ref in refs) {
            val qname = lookup(schema, ref.name, "trait") ?: continue
            val trait = traits[qname]
            when {
                trait == null -> error(schema, ref, "'$qname' is ${kindOf(qname)}, not a trait")
                !out.add(trait) -> error(schema, ref, "trait '$qname' is listed twice")
            }
        }
        return out
    }

    private fun resolveTargets(schema: ParsedNamedSchema, refs: List<TypeRef>, ext: ResolvedExtension) {
        val targetTraits = LinkedHashSet<ResolvedTrait>()
        val targetScopes = ArrayList<ExtensibleScope>()
        for (ref in refs) {
            val qname = lookup(schema, ref.name, "trait or scope") ?: continue
            // A name is tried as a root, then as a record, then as an extension.
            val scope: ExtensibleScope? = roots[qname] ?: records[qname] ?: extensions[qname]
            when {
                // Traits are tested first, so a name found among traits never counts as a scope.
                qname in traits -> targetTraits += traits.getValue(qname)
                scope != null -> targetScopes += scope
                else -> error(schema, ref, "'$qname' is ${kindOf(qname)}; an extension targets traits, roots, records and extensions")
            }
        }
        ext.targetTraits = targetTraits
        ext.targetScopes = targetScopes
    }

    /** A scope's own properties followed by those of its traits, each name once. */
    private fun properties(
        schema: ParsedNamedSchema,
        owner: QName,
        decls: List<PropertyDecl>,
        withTraits: Set<ResolvedTrait>,
    ): List<ResolvedProperty> {
        // Keyed by name, to keep declaration order and to catch repeated names.
        val out = LinkedHashMap<String, ResolvedProperty>()
        for (decl in decls) {
            // A property whose type fails to resolve is left out; its error is already recorded.
            val type = resolveType(schema, decl.type) ?: continue
            if (misplacesDefault(type)) error(schema, decl.type, "'default' can only be used as '[default]' or '[K: default]'")
            // The default is converted even when it does not fit, so the property is still built
            // and any later errors are still found.
            val default = decl.defaultValue?.let { literal ->
                resolvedLiteral(literal).also {
                    if (!fits(literal, type)) error(schema, literal, "default value of property '${decl.name.name}' does not match its type '${renderTypeName(type)}'")
                }
            }
            val property = ResolvedProperty(decl.name.name, type, decl.optional, default, decl.docs, schema.documentName, decl.name.loc)
            // put replaces the earlier property, so the last declaration of a repeated name is the
            // one kept, and the repeat is reported.
            if (out.put(property.name, property) != null) error(schema, decl.name, "property '${property.name}' is declared twice in '$owner'")
        }
        for (trait in withTraits) {
            for (property in trait.properties) {
                val clash = out[property.name]
                // A trait property keeps its instance. When its name is already taken by a
                // different instance, the first one stays and the clash is reported at the owner's
                // name.
                if (clash == null) out[property.name] = property
                else if (clash !== property) {
                    error(schema, declared.getValue(owner).decl.name, "property '${property.name}' of trait '${trait.qname}' clashes with another property of '$owner'")
                }
            }
        }
        return out.values.toList()
    }

    /**
     * alias is passed only by aliasType and becomes the name of a union or refinement on the
     * alias's right side.
     */
    private fun resolveType(schema: ParsedNamedSchema, type: TypeExpr, alias: QName? = null): ResolvedType? = when (type) {
        is PrimitiveType -> ResolvedPrimitive(type.kind.resolved)
        is ListType -> resolveType(schema, type.element)?.let(::ResolvedList)
        is MapType -> {
            // Both sides are resolved before combining, so errors in the key and in the value are
            // both reported.
            val key = resolveType(schema, type.key)
            val value = resolveType(schema, type.value)
            if (key != null && value != null) ResolvedMap(key, value) else null
        }
        is TypeRef -> resolveRef(schema, type)
        // Unions and refinements stand only on the right of a type alias.
        is UnionType -> {
            // map resolves every branch, so all branch errors are reported; a single failed branch
            // drops the whole union.
            val branches = type.branches.map { resolveType(schema, it.type) }
            if (null in branches) null else ResolvedUnion(alias!!, branches.filterNotNull(), type.branches.map { it.docs })
        }
        is RefinedType -> resolveType(schema, type.base)?.let { base ->
            ResolvedRefinement(alias!!, base, type.predicate).takeIf { checkRefinement(schema, type, base) }
        }
    }

    private fun resolveRef(schema: ParsedNamedSchema, ref: TypeRef): ResolvedType? {
        val parts = ref.name.parts
        // `default` is builtin unless the file can see a declaration of that name.
        if (parts.size == 1 && parts[0].name == "default" && visible(schema, "default").isEmpty()) return ResolvedDefaultRule
        val qname = lookup(schema, ref.name, "type") ?: return null
        // Records are types directly, and aliases stand for what they resolve to. Roots, traits
        // and extensions are names but not types, and are reported with their kind.
        return records[qname] ?: if (declared.getValue(qname).decl is TypeAliasDecl) aliasType(qname)
        else null.also { error(schema, ref, "'$qname' is ${kindOf(qname)}, not a type") }
    }

    /** The type an alias stands for: its union or refinement, or the aliased type itself. */
    private fun aliasType(qname: QName): ResolvedType? {
        aliases[qname]?.let { return it }
        // Returns null without a second error, so each failure is reported once.
        if (qname in brokenAliases) return null
        val d = declared.getValue(qname)
        val decl = d.decl as TypeAliasDecl
        // add fails when the alias is already in progress. For A = B and B = A: resolving A adds
        // A, resolves B, which adds B and reaches A again, so the cycle is reported at A's name. B
        // and then A become broken.
        if (!aliasesInProgress.add(qname)) {
            error(d.schema, decl.name, "type alias '$qname' refers to itself")
            return null
        }
        val type = resolveType(d.schema, decl.type, qname)
        aliasesInProgress.remove(qname)
        // Failures, including aliases caught in a cycle, are remembered as broken.
        if (type != null) aliases[qname] = type else brokenAliases += qname
        return type
    }

    /** Resolves [name] to a declared qualified name, or records why it cannot. */
    private fun lookup(schema: ParsedNamedSchema, name: QualifiedName, noun: String): QName? {
        val parts = name.parts.map { it.name }
        // A dotted name must match a declared qualified name exactly; a bare name goes through
        // visible.
        val hits = if (parts.size > 1) listOf(QName(parts)).filter { it in declared } else visible(schema, parts[0])
        return when (hits.size) {
            1 -> hits[0]
            0 -> {
                // Suggestions come from all qualified names for a dotted name, or from the simple
                // names visible in the file for a bare one.
                val candidates = if (parts.size > 1) declared.keys.map { it.toString() } else visibleNames(schema)
                val written = parts.joinToString(".")
                error(schema, name, "unknown $noun '$written'${DidYouMean.formatSuffix(DidYouMean.suggestNames(written, candidates)) ?: ""}")
                null
            }
            else -> {
                // With imports a and b both declaring Foo, this reports "ambiguous name 'Foo': it
                // may be 'a.Foo' or 'b.Foo'".
                error(schema, name, "ambiguous name '${parts[0]}': it may be ${oxfordList(hits.map { "'$it'" }, "or")}")
                null
            }
        }
    }

    /** The declarations a bare [name] may mean: one in the file's own package, else those imported. */
    private fun visible(schema: ParsedNamedSchema, name: String): List<QName> {
        val own = QName(schema.file.packageParts + name)
        // A name in the file's own package shadows imported ones, so it is never ambiguous.
        if (own in declared) return listOf(own)
        // distinct keeps one package imported twice from counting as two hits.
        return schema.file.importParts.map { QName(it + name) }.filter { it in declared }.distinct()
    }

    private fun visibleNames(schema: ParsedNamedSchema): List<String> {
        val packages = schema.file.importParts + listOf(schema.file.packageParts)
        // Simple names of declarations in the file's own package or an imported one.
        return declared.keys.filter { it.parts.dropLast(1) in packages }.map { it.last }
    }

    /**
     * Checks a refinement predicate against its base type, records at most one problem, and
     * returns whether the refinement is kept.
     */
    private fun checkRefinement(schema: ParsedNamedSchema, type: RefinedType, base: ResolvedType): Boolean {
        val kind = (underlying(base) as? ResolvedPrimitive)?.kind
        // Only strings, lists and maps have a length.
        val sized = kind == PrimitiveKind.String || underlying(base) is ResolvedList || underlying(base) is ResolvedMap
        val predicate = type.predicate
        // Only comparison and range predicates name a subject; set membership and matches always
        // test the value itself.
        val subject = when (predicate) {
            is ComparisonPredicate -> predicate.subject
            is RangeMembershipPredicate -> predicate.subject
            else -> PredicateSubject.Value
        }
        val literals = when (predicate) {
            is ComparisonPredicate -> listOf(predicate.value)
            is RangeMembershipPredicate -> listOf(predicate.lower, predicate.upper)
            is SetMembershipPredicate -> predicate.values
            is MatchesPredicate -> listOf(predicate.pattern)
        }
        // Ranges and comparisons other than EQ and NEQ need ordered values.
        val ordered = predicate is RangeMembershipPredicate ||
            (predicate is ComparisonPredicate && predicate.op != ComparisonOp.EQ && predicate.op != ComparisonOp.NEQ)
        // The first matching rule wins. For length < 5 on a list, the base is sized and 5 is an
        // int, so the problem is null and the rules below, which need a primitive kind, are never
        // reached.
        val problem = when {
            subject == PredicateSubject.Length && !sized -> "'length' applies to strings, lists and maps, not '${renderTypeName(base)}'"
            subject == PredicateSubject.Length -> literals.firstOrNull { it !is IntLiteral }?.let { "a 'length' bound must be an integer" }
            kind == null -> "a refinement on 'it' needs a primitive base type, not '${renderTypeName(base)}'"
            predicate is MatchesPredicate && kind != PrimitiveKind.String -> "'matches' applies to strings, not '${renderTypeName(base)}'"
            // The pattern is compiled with Kotlin's Regex, and only the first line of the
            // exception message is kept.
            predicate is MatchesPredicate -> runCatching { Regex(predicate.pattern.value) }.exceptionOrNull()
                ?.let { "invalid pattern in 'matches': ${it.message?.lineSequence()?.first()}" }
            // For example, it > "a" on a string base fails here.
            ordered && kind != PrimitiveKind.Int && kind != PrimitiveKind.Float -> "ordering applies to int and float values, not '${renderTypeName(base)}'"
            else -> literals.firstOrNull { !fits(it, ResolvedPrimitive(kind)) }
                ?.let { "the literal does not match the base type '${renderTypeName(base)}'" }
        }
        if (problem != null) error(schema, predicate, problem)
        return problem == null
    }

    /** Whether [literal] is a value of [type]; an int literal also fits a float. */
    private fun fits(literal: LiteralValue, type: ResolvedType): Boolean = when (type) {
        is ResolvedPrimitive -> literal.primitiveKind == type.kind || (literal is IntLiteral && type.kind == PrimitiveKind.Float)
        is ResolvedRefinement -> fits(literal, type.base)
        is ResolvedUnion -> type.branches.any { fits(literal, it) }
        else -> false
    }

    /** `default` anywhere but as the element of a list or the value of a map. */
    private fun misplacesDefault(type: ResolvedType): Boolean = when (type) {
        // A bare default is misplaced, and so is a default map key: map<default, int> is rejected
        // while list<default> passes. Refinements and other types never count.
        ResolvedDefaultRule -> true
        is ResolvedList -> type.element != ResolvedDefaultRule && misplacesDefault(type.element)
        is ResolvedMap -> misplacesDefault(type.key) || (type.value != ResolvedDefaultRule && misplacesDefault(type.value))
        is ResolvedUnion -> type.branches.any(::misplacesDefault)
        else -> false
    }

    /**
     * Maps each AST literal kind one-to-one onto its resolved form.
     */
    private fun resolvedLiteral(literal: LiteralValue): ResolvedLiteral = when (literal) {
        is BoolLiteral -> ResolvedBoolLiteral(literal.value)
        is IntLiteral -> ResolvedIntLiteral(literal.value)
        is FloatLiteral -> ResolvedFloatLiteral(literal.value)
        is StringLiteral -> ResolvedStringLiteral(literal.value)
        is SymbolLiteral -> ResolvedSymbolLiteral(literal.value)
    }

    private fun assemble(): SchemaRegistry {
        // Roots, then records, then extensions.
        val scopes: List<ExtensibleScope> = roots.values + records.values + extensions.values
        val applicable = HashMap<ExtensibleScope, List<ResolvedExtension>>()
        val colliding = HashMap<ExtensibleScope, Map<String, List<ResolvedExtension>>>()
        for (scope in scopes) {
            // An extension applies to an open scope that has all of its target traits, provided it
            // names no target scopes or names this exact scope. With only trait T targeted, it
            // applies to every open scope taking T.
            val byBlockName = extensions.values.filter { ext ->
                !scope.closed && scope.traits.containsAll(ext.targetTraits) &&
                    (ext.targetScopes.isEmpty() || ext.targetScopes.any { it === scope })
            }.groupBy { it.blockName }
            // Extensions that share a block name on one scope are withheld from applicable. Two
            // applicable extensions named deploy both go to colliding and neither applies.
            applicable[scope] = byBlockName.values.filter { it.size == 1 }.flatten()
            // colliding gets an entry only for scopes with at least one clash.
            byBlockName.filterValues { it.size > 1 }.takeIf { it.isNotEmpty() }?.let { colliding[scope] = it }
        }
        val scopesByTrait = LinkedHashMap<ResolvedTrait, MutableList<ExtensibleScope>>()
        for (scope in scopes) scope.traits.forEach { scopesByTrait.getOrPut(it) { ArrayList() } += scope }
        // Roots sharing a block name produce warnings, not errors.
        val rootsByBlockName = roots.values.groupBy { it.blockName }
        return SchemaRegistry(
            rootsByBlockName = rootsByBlockName,
            recordsByQName = records,
            applicableExtensions = applicable,
            extensionsByBlockName = extensions.values.groupBy { it.blockName },
            collidingByScope = colliding,
            warnings = rootsByBlockName.values.filter { it.size > 1 }.flatMap(::sharedBlockNameWarnings),
            schemaSourceMaps = sourceMaps,
            traitsByQName = traits,
            scopesByTrait = scopesByTrait,
            typeAliasesByQName = aliases,
        )
    }

    /** One warning at each root's block name when roots share it. */
    private fun sharedBlockNameWarnings(sharing: List<ResolvedRoot>): List<RegistryWarning> {
        // Sorting by declaration site makes every warning in a group list the roots the same way.
        val declarers = oxfordList(sharing.sortedByDeclarationSite().map { "'${it.qname}' (at ${it.formatLocation(sourceMaps)})" })
        return sharing.map { root ->
            val loc = blockNameLocs.getValue(root)
            RegistryWarning(
                loc, root.declaredIn,
                "root block name '${root.blockName}' is declared by $declarers; a config must name it with its package",
                loc + root.blockName.length, "W-ROOT-BLOCK-NAME-SHARED",
            )
        }
    }

    /**
     * Only called for names already in declared, which come from lookup or from the kind maps.
     */
    private fun kindOf(qname: QName): String = when (declared.getValue(qname).decl) {
        is RootDecl -> "a root"
        is RecordDecl -> "a record"
        is TraitDecl -> "a trait"
        is ExtensionDecl -> "an extension"
        is TypeAliasDecl -> "a type alias"
    }

    /**
     * The error spans the node from loc to endLoc in the schema's document.
     */
    private fun error(schema: ParsedNamedSchema, node: SchemaNode, message: String) {
        errors += EvalError(node.loc, schema.documentName, message, node.endLoc)
    }
}
