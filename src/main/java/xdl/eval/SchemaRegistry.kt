package xdl.eval

import xdl.data.ast.NamedBlock
import xdl.data.ast.PropertyAssignment
import xdl.eval.internal.BlockNames
import xdl.eval.internal.RegistryBuilder
import xdl.eval.internal.formatLocation
import xdl.eval.internal.oxfordList
import xdl.eval.internal.sortedByDeclarationSite
import xdl.text.SourceMap

/**
 * The read-only, schema-level symbol table produced by [build] / [buildFromParsed].
 * It answers lookups of roots, records, extensions, traits and type aliases, and
 * renders the diagnostics about unknown properties and extension applicability.
 */
class SchemaRegistry(
    private val rootsByBlockName: Map<String, List<ResolvedRoot>>,
    private val recordsByQName: Map<QName, ResolvedRecord>,
    private val applicableExtensions: Map<ExtensibleScope, List<ResolvedExtension>>,
    private val extensionsByBlockName: Map<String, List<ResolvedExtension>>,
    private val collidingByScope: Map<ExtensibleScope, Map<String, List<ResolvedExtension>>>,
    private val warnings: List<RegistryWarning>,
    private val schemaSourceMaps: Map<String, SourceMap>,
    private val traitsByQName: Map<QName, ResolvedTrait>,
    private val scopesByTrait: Map<ResolvedTrait, List<ExtensibleScope>>,
    private val typeAliasesByQName: Map<QName, ResolvedType>,
) {
    /**
     * Maps each [ExtensibleScope] (every root, record and extension) to the set of
     * simple names it accepts: its declared property names plus the block names of
     * the extensions applicable to it. Used by [selectUniqueBestRecordBranch],
     * [recordBranchAcceptsKeys] and [recordBranchScore].
     */
    private val acceptableKeysByScope: Map<ExtensibleScope, Set<String>> = run {
        val scopes: List<ExtensibleScope> =
            rootsByBlockName.values.flatten() + recordsByQName.values + extensionsByBlockName.values.flatten()
        // The key set depends only on the scope. If a scope is listed more than once, the later
        // entry just replaces an identical set.
        scopes.associateWith { scope ->
            val declared = getDeclaredProperties(scope)
            val exts = applicableExtensions[scope] ?: emptyList()
            // The extra 4 of capacity leaves room for the applicable extension block names added
            // below.
            val keys = HashSet<String>(declared.size + 4)
            declared.forEach { keys.add(it.name) }
            // The block names under which applicable extensions are written in this scope.
            exts.forEach { keys.add(it.blockName) }
            keys
        }
    }

    /**
     * QNames of the records whose property graph leads back to themselves.
     * Computed once at construction; queried through [isSelfReferentialRecord].
     */
    private val selfReferentialRecordQNames: Set<QName> = run {
        // Adjacency: QName → records referenced by its properties, looking through
        // list, map and union types.
        val adjacency: Map<QName, Set<QName>> = recordsByQName.mapValues { (_, record) ->
            buildSet { record.properties.forEach { collectRecordRefs(it.type, this) } }
        }
        // Depth-first search from each record; it is self-referential when the
        // search reaches its own QName again.
        recordsByQName.keys.filterTo(HashSet()) { start ->
            val visited = HashSet<QName>()
            // The search starts from the record's neighbours rather than from the record itself,
            // and the start is never marked visited. A record therefore counts only when a cycle
            // passes through it. Merely reaching some other cycle does not make it
            // self-referential.
            val stack = ArrayDeque<QName>(adjacency[start].orEmpty())
            var reachesSelf = false
            while (stack.isNotEmpty()) {
                val next = stack.removeLast()
                if (next == start) {
                    reachesSelf = true
                    break
                }
                // Without the visited set, a cycle that does not include the start would loop
                // forever. Each record is expanded at most once per start.
                if (visited.add(next)) {
                    stack.addAll(adjacency[next].orEmpty())
                }
            }
            reachesSelf
        }
    }

    /**
     * Collects into [out] the QNames of the records reachable from [type] through list
     * elements, map keys and values, and union branches. Refinements, primitives, roots,
     * extensions and the default rule add nothing.
     */
    private fun collectRecordRefs(type: ResolvedType, out: MutableSet<QName>) {
        when (type) {
            is ResolvedRecord -> out += type.qname
            is ResolvedList -> collectRecordRefs(type.element, out)
            is ResolvedMap -> {
                // Map keys count as references as well as values, so a record used only as a key
                // still forms an edge.
                collectRecordRefs(type.key, out)
                collectRecordRefs(type.value, out)
            }
            is ResolvedUnion -> type.branches.forEach { collectRecordRefs(it, out) }
            is ResolvedRefinement, is ResolvedPrimitive, is ResolvedRoot, is ResolvedExtension,
            ResolvedDefaultRule -> Unit
        }
    }

    /**
     * Returns `true` when [record]'s property graph reaches [record] again.
     */
    fun isSelfReferentialRecord(record: ResolvedRecord): Boolean =
        record.qname in selfReferentialRecordQNames

    /**
     * Returns null both for an unknown block name and for one declared by more than one root. Use
     * rootsWithBlockName to see every declarer.
     */
    fun resolveRoot(blockName: String): ResolvedRoot? =
        rootsByBlockName[blockName]?.singleOrNull()

    /**
     * All roots registered under the block name [blockName]. Unlike [resolveRoot],
     * this keeps every declarer.
     */
    fun rootsWithBlockName(blockName: String): List<ResolvedRoot> =
        rootsByBlockName[blockName].orEmpty()

    /**
     * The roots named by [parts], the segments of a top-level block head. The last
     * segment is the block name; any prefix is the package. A one-element list matches
     * roots in any package; a longer list matches only roots whose qname has exactly
     * that package.
     */
    fun rootsAtTopLevel(parts: List<String>): List<ResolvedRoot> {
        // parts must be non-empty; an empty list throws here.
        val declarers = rootsWithBlockName(parts[parts.size - 1])
        if (parts.size == 1) return declarers
        val pkg = parts.subList(0, parts.size - 1)
        return declarers.filter {
            // The size check rejects longer qnames with the same leading segments. For parts
            // ["a","b","x"], the qname a.b.x matches, but neither a.b.c.x nor b.x does.
            it.qname.parts.size == parts.size && it.qname.parts.subList(0, pkg.size) == pkg
        }
    }

    /**
     * "a.b.x" becomes ["a","b","x"] and goes through the package match. The result is null unless
     * exactly one root matches.
     */
    fun rootAtTopLevel(text: String): ResolvedRoot? =
        when {
            "." in text -> rootsAtTopLevel(text.split('.')).singleOrNull()
            else -> resolveRoot(text)
        }

    /**
     * The spelling of [root]'s block name among all roots sharing that block name.
     */
    fun qualifiedBlockNameOf(root: ResolvedRoot): String? =
        BlockNames.spellingOf(root, rootsWithBlockName(root.blockName))

    /**
     * The first property of [body] whose root-declared type is a list of
     * [ResolvedDefaultRule], or `null`. [host] is the root to look the property up in;
     * when `null`, the root is resolved from [body]'s own name.
     */
    fun defaultRuleProperty(body: NamedBlock, host: ResolvedRoot? = null): PropertyAssignment? =
        ruleProperty(body, host) { it is ResolvedList && it.element == ResolvedDefaultRule }

    /**
     * The first property of [body] whose root-declared type is a map with
     * [ResolvedDefaultRule] values, or `null`. [host] works as in [defaultRuleProperty].
     */
    fun presetRuleProperty(body: NamedBlock, host: ResolvedRoot? = null): PropertyAssignment? =
        ruleProperty(body, host) { it is ResolvedMap && it.value == ResolvedDefaultRule }

    /**
     * Shared resolve-root-then-find-property scan behind [defaultRuleProperty] and
     * [presetRuleProperty]: return the first property of [body] whose root-declared type
     * satisfies [matches].
     */
    private inline fun ruleProperty(
        body: NamedBlock,
        host: ResolvedRoot?,
        matches: (ResolvedType) -> Boolean,
    ): PropertyAssignment? {
        // An explicit host wins. Otherwise a body without a sole name, or whose name resolves to
        // no root or to several, yields null.
        val root = host ?: run {
            val head = body.soleName ?: return null
            if (head.isQualified) rootsAtTopLevel(head.parts.map { it.name }).singleOrNull()
            else resolveRoot(head.last.name)
        } ?: return null
        return body.properties.firstOrNull { prop ->
            val declared = root.rootProperties.find { rp -> rp.name == prop.name.name }?.type ?: return@firstOrNull false
            matches(declared)
        }
    }

    fun resolveRecord(qname: QName): ResolvedRecord? = recordsByQName[qname]

    /**
     * Lookup narrows by the last segment first, then requires the full qname to be equal.
     */
    fun resolveRootByQName(qname: QName): ResolvedRoot? =
        rootsWithSimpleName(qname.last).firstOrNull { it.qname == qname }

    fun resolveExtensionByQName(qname: QName): ResolvedExtension? =
        extensionsWithSimpleName(qname.last).firstOrNull { it.qname == qname }

    fun resolveTrait(qname: QName): ResolvedTrait? = traitsByQName[qname]

    /**
     * Returns the sorted list of all registered root block names.
     */
    fun knownBlockNames(): List<String> = rootsByBlockName.keys.toSortedSet().toList()

    /**
     * Returns every root registered in this schema, sorted by block name, then by
     * qualified name.
     */
    fun allRoots(): List<ResolvedRoot> = rootsByBlockName.values.flatten()
        .sortedWith(compareBy({ root -> root.blockName }, { root -> root.qname.toString() }))

    /**
     * Returns every registered extension, without duplicates, sorted by qualified name.
     */
    fun allExtensions(): List<ResolvedExtension> =
        extensionsByBlockName.values.flatten().distinct().sortedBy { it.qname.toString() }

    /**
     * Returns every registered trait, sorted by qualified name.
     */
    fun allTraits(): List<ResolvedTrait> =
        traitsByQName.values.sortedBy { it.qname.toString() }

    /**
     * Returns every registered record, sorted by qualified name.
     */
    fun allRecords(): List<ResolvedRecord> = recordsByQName.values.sortedBy { it.qname.toString() }

    /**
     * Top-level type aliases keyed by qualified name.
     */
    fun typeAliases(): Map<QName, ResolvedType> = typeAliasesByQName

    /**
     * Activated extensions applicable to the given scope.
     */
    fun extensionsFor(scope: ExtensibleScope): List<ResolvedExtension> =
        applicableExtensions[scope] ?: emptyList()

    /**
     * Among [union]'s record branches that accept every key in [configKeys], returns the
     * one with the highest count of accepted keys, or `null` when there is none or the
     * highest count is shared.
     */
    fun selectUniqueBestRecordBranch(
        union: ResolvedUnion,
        configKeys: Set<String>,
    ): ResolvedRecord? {
        var best: ResolvedRecord? = null
        // Starting at -1 lets the first accepting branch win even with a score of 0. That happens
        // when configKeys is empty, because then every registered record branch accepts.
        var bestScore = -1
        var tied = false
        for (branch in union.branches) {
            if (branch !is ResolvedRecord) continue
            // A branch missing from acceptableKeysByScope is skipped rather than treated as
            // accepting nothing.
            val acceptable = acceptableKeysByScope[branch] ?: continue
            if (!acceptable.containsAll(configKeys)) continue
            // After the containsAll check this count always equals configKeys.size. Any second
            // accepting branch therefore sets tied, so the result is the sole accepting record
            // branch, or null when two or more accept.
            val score = configKeys.count { it in acceptable }
            when {
                score > bestScore -> {
                    best = branch
                    bestScore = score
                    // A strictly higher score clears an earlier tie, so only a tie at the final
                    // best score yields null.
                    tied = false
                }
                score == bestScore -> tied = true
            }
        }
        return if (tied) null else best
    }

    /**
     * Whether [record] accepts every key in [configKeys] as a property or
     * applicable extension block name.
     */
    fun recordBranchAcceptsKeys(configKeys: Set<String>, record: ResolvedRecord): Boolean {
        // A record without an entry accepts nothing, so even an empty key set returns false.
        val acceptable = acceptableKeysByScope[record] ?: return false
        return acceptable.containsAll(configKeys)
    }

    fun recordBranchScore(configKeys: Set<String>, record: ResolvedRecord): Int {
        // An unregistered record scores 0, the same as a record accepting none of the keys.
        val acceptable = acceptableKeysByScope[record] ?: return 0
        return configKeys.count { it in acceptable }
    }

    /**
     * Returns all extension blocks registered under [blockName].
     */
    fun findExtensionsByBlockName(blockName: String): List<ResolvedExtension> =
        extensionsByBlockName[blockName] ?: emptyList()

    /**
     * These indexes are built on first use. Kotlin's default lazy mode synchronizes that
     * initialization.
     */
    private val traitsBySimpleName: Map<String, List<ResolvedTrait>> by lazy {
        traitsByQName.values.groupBy { it.qname.last }
    }

    private val recordsBySimpleName: Map<String, List<ResolvedRecord>> by lazy {
        recordsByQName.values.groupBy { it.qname.last }
    }

    /**
     * Keyed by the last qname segment, which may differ from the block name used by
     * rootsByBlockName.
     */
    private val rootsByTypeName: Map<String, List<ResolvedRoot>> by lazy {
        rootsByBlockName.values.flatten().groupBy { it.qname.last }
    }

    private val extensionsByTypeName: Map<String, List<ResolvedExtension>> by lazy {
        extensionsByBlockName.values.flatten().groupBy { it.qname.last }
    }

    /**
     * Roots whose last qname segment is [name].
     */
    fun rootsWithSimpleName(name: String): List<ResolvedRoot> =
        rootsByTypeName[name] ?: emptyList()

    /**
     * Extensions whose last qname segment is [name]. This is not the extension's
     * block name ([ResolvedExtension.blockName]).
     */
    fun extensionsWithSimpleName(name: String): List<ResolvedExtension> =
        extensionsByTypeName[name] ?: emptyList()

    fun traitsWithSimpleName(name: String): List<ResolvedTrait> =
        traitsBySimpleName[name] ?: emptyList()

    /**
     * Traits named [name] that can head a rule: quotation-only traits are left out.
     */
    fun ruleHeadTraitsWithSimpleName(name: String): List<ResolvedTrait> =
        traitsWithSimpleName(name).filterNot { it.isQuotationOnly() }

    /**
     * Scopes registered for [trait], or an empty list.
     */
    fun scopesWithTrait(trait: ResolvedTrait): List<ExtensibleScope> =
        scopesByTrait[trait].orEmpty()

    /**
     * All records whose last qname segment is [name].
     */
    fun recordsWithSimpleName(name: String): List<ResolvedRecord> =
        recordsBySimpleName[name] ?: emptyList()

    /**
     * The sorted simple names of all registered traits.
     */
    fun knownTraitNames(): List<String> = traitsBySimpleName.keys.sorted()

    /**
     * Every name that can head a rule, sorted: block names declared by a single root,
     * root simple names, extension block names and simple names, rule-head trait names
     * and record simple names.
     */
    fun knownRuleHeadNames(): List<String> =
        (unsharedBlockNames() + rootsByTypeName.keys + extensionsByBlockName.keys +
            extensionsByTypeName.keys + ruleHeadTraitNames() + recordsBySimpleName.keys)
            .toSortedSet().toList()

    /** Block names declared by exactly one root. */
    private fun unsharedBlockNames(): List<String> = rootsByBlockName.mapNotNull { (blockName, declarers) ->
        blockName.takeIf { declarers.size == 1 }
    }

    /**
     * Trait simple names with at least one trait that can head a rule.
     */
    private fun ruleHeadTraitNames(): List<String> = traitsBySimpleName.keys.filter { name ->
        ruleHeadTraitsWithSimpleName(name).isNotEmpty()
    }

    /**
     * [knownRuleHeadNames] without the trait names.
     */
    fun knownConcreteRuleHeadNames(): List<String> =
        (unsharedBlockNames() + rootsByTypeName.keys + extensionsByBlockName.keys +
            extensionsByTypeName.keys + recordsBySimpleName.keys).toSortedSet().toList()

    /**
     * All registered block names that have at least one activated extension.
     */
    fun knownExtensionBlockNames(): List<String> =
        extensionsByBlockName.keys.toSortedSet().toList()

    /**
     * The extensions of [scope] that collide under [blockName], or `null` when there
     * is no such collision.
     */
    fun findCollidingExtensions(scope: ExtensibleScope, blockName: String): List<ResolvedExtension>? =
        collidingByScope[scope]?.get(blockName)

    /**
     * Warnings collected while the registry was built.
     */
    fun warnings(): List<RegistryWarning> = warnings

    /**
     * The [SourceMap]s of the schemas this registry was built from, used to locate
     * declarations in diagnostics.
     */
    fun schemaSourceMaps(): Map<String, SourceMap> = schemaSourceMaps

    /**
     * Builds the error message for an unknown property [name] in [recordType]: a
     * collision message, the reasons the extensions registered under [name] do not
     * apply, or a plain message with a did-you-mean suffix drawn from
     * [unknownPropertySuggestions].
     */
    fun unknownPropertyMessage(
        name: String,
        recordType: ResolvedType,
        extraCandidates: List<String> = emptyList(),
    ): String {
        // Only extensible scopes (roots, records, extensions) carry properties.
        if (recordType !is ExtensibleScope) return "unknown property '$name'"
        // A collision under this name takes precedence over per-extension applicability reasons.
        val colliding = findCollidingExtensions(recordType, name)
        if (colliding != null) return collisionMessage(name, colliding)

        // No extension uses this block name: suggest close declared properties,
        // applicable extension block names and extra candidates.
        val candidates = findExtensionsByBlockName(name)
        // Suggestions appear only on this path; unknownPropertySuggestions returns empty in the
        // other two cases.
        if (candidates.isEmpty()) {
            return "unknown property '$name'" +
                (DidYouMean.formatSuffix(unknownPropertySuggestions(name, recordType, extraCandidates)) ?: "")
        }
        // Each extension registered under the name contributes one reason, separated by "; ".
        val reasons = candidates.joinToString("; ") { applicabilityFailureReason(it, recordType) }
        return "unknown property '$name'; $reasons"
    }

    /**
     * Names close to [name] among [recordType]'s declared properties, the block names of
     * its applicable extensions and [extraCandidates]. Empty for a non-extensible
     * [recordType], a collision, or a name under which extensions are registered, since
     * those get their own diagnostics.
     */
    fun unknownPropertySuggestions(
        name: String,
        recordType: ResolvedType,
        extraCandidates: List<String> = emptyList(),
    ): List<String> {
        // These checks mirror unknownPropertyMessage in the same order. Suggestions are offered
        // only when that message would be the plain one.
        if (recordType !is ExtensibleScope) return emptyList()
        if (findCollidingExtensions(recordType, name) != null) return emptyList()
        if (findExtensionsByBlockName(name).isNotEmpty()) return emptyList()
        val declaredProperties = getDeclaredProperties(recordType).map { it.name }
        val applicableNames = extensionsFor(recordType).map { it.blockName }
        return DidYouMean.suggestNames(name, declaredProperties + applicableNames + extraCandidates)
    }

    /**
     * `null` when [ext] is applicable to [scope]; otherwise the reason it is not.
     */
    fun extensionApplicabilityError(ext: ResolvedExtension, scope: ExtensibleScope): String? =
        if (ext in extensionsFor(scope)) null
        else applicabilityFailureReason(ext, scope)

    /** Message for extensions that collide under [blockName]. */
    private fun collisionMessage(blockName: String, colliding: List<ResolvedExtension>): String =
        "extension '$blockName' is invalid: ${declarersOf(colliding)} this block name"

    /** `'a' (at location) and 'b' (at location) both declare` (or "all … declare" for other
     * counts), with the declarers ordered by declaration site. */
    private fun declarersOf(colliding: List<ResolvedExtension>): String {
        val declarers = colliding.sortedByDeclarationSite()
        // Exactly two declarers read "both declare"; any other count reads "all declare".
        val quantifier = if (declarers.size == 2) "both" else "all"
        return declarers
            .map { ext ->
                "'${ext.qname.last}' (at ${ext.formatLocation(schemaSourceMaps)})"
            }
            .oxfordList() + " $quantifier declare"
    }

    fun applicabilityFailureReason(ext: ResolvedExtension, scope: ExtensibleScope): String {
        val colliding = findCollidingExtensions(scope, ext.blockName)
        // A collision is reported in place of the trait and scope analysis, since it makes the
        // block name invalid whatever else applies.
        if (colliding != null) return collisionMessage(ext.blockName, colliding)
        val failure = applicabilityFailure(ext, scope)
        return "extension '${ext.qname.last}' $failure"
    }

    /** Renders [ext]'s target scopes grouped by kind: roots, then records, then extensions. */
    private fun formatTargetScopes(ext: ResolvedExtension): String {
        // There are at most three groups, one per kind, and they always appear in the order roots,
        // records, extensions.
        val groups = ArrayList<String>(3)
        formatTargetScopesGroup(groups, ext.targetScopes.filterIsInstance<ResolvedRoot>())
        formatTargetScopesGroup(groups, ext.targetScopes.filterIsInstance<ResolvedRecord>())
        formatTargetScopesGroup(groups, ext.targetScopes.filterIsInstance<ResolvedExtension>())
        return groups.oxfordList()
    }

    /** Lists [names] single-quoted and comma-separated. */
    private fun formatNameSet(names: Collection<String>): String =
        names.joinToString(", ") { "'$it'" }

    /** Appends one `<kind> 'a', 'b'` entry to [groups] for [scopes]; does nothing when
     * [scopes] is empty. */
    private fun formatTargetScopesGroup(groups: MutableList<String>, scopes: List<ExtensibleScope>) {
        // The kind label comes from the first element. This is sound because each call passes
        // scopes already filtered to a single kind.
        if (scopes.isNotEmpty()) groups.add("${scopes[0].kindLabel} ${formatNameSet(scopes.map { it.qname.last })}")
    }

    internal fun applicabilityFailure(ext: ResolvedExtension, scope: ExtensibleScope): String {
        // A closed scope activates no extension; say so instead of listing missing traits.
        if (scope.closed) {
            return "cannot be activated on closed ${scope.kindLabel} '${scope.qname.last}'"
        }
        // This is a set difference, so traits the scope declares drop out. An empty result means
        // every target trait is present.
        val missingTraits = ext.targetTraits - scope.traits
        // An extension with no target scopes is not restricted by scope.
        val scopeMatches = ext.targetScopes.isEmpty() || scope in ext.targetScopes
        // This text is built even when no trait is missing, but only the branches with missing
        // traits use it.
        val traits = (if (missingTraits.size == 1) "trait" else "traits") + " " +
            formatNameSet(missingTraits.map { it.qname.last })
        // Both failures are reported together first, then traits alone, then scope alone. Only
        // when neither applies is a collision or a generic message given.
        return when {
            missingTraits.isNotEmpty() && !scopeMatches ->
                "is only applicable to ${formatTargetScopes(ext)} and requires $traits"
            missingTraits.isNotEmpty() -> {
                // For example, one missing trait gives "requires trait 'T', but record 'R' does
                // not declare it".
                val them = if (missingTraits.size == 1) "it" else "them"
                "requires $traits, but ${scope.kindLabel} '${scope.qname.last}' does not declare $them"
            }
            !scopeMatches -> "is only applicable to ${formatTargetScopes(ext)}"
            else -> findCollidingExtensions(scope, ext.blockName)
                ?.let { colliding -> "is invalid here: ${declarersOf(colliding)} block name '${ext.blockName}'" }
                ?: "is not applicable to ${scope.kindLabel} '${scope.qname.last}'"
        }
    }

    /**
     * Both factories run RegistryBuilder; they differ only in whether the schemas arrive as
     * NamedSchema or ParsedNamedSchema.
     */
    companion object {
        /** Builds a registry from [schemas] with [RegistryBuilder]. */
        fun build(schemas: List<NamedSchema>): RegistryBuildResult = RegistryBuilder(schemas).build()

        /** Builds a registry from already parsed [schemas] with [RegistryBuilder]. */
        fun buildFromParsed(schemas: List<ParsedNamedSchema>): RegistryBuildResult =
            RegistryBuilder(parsedSchemas = schemas).build()
    }
}
