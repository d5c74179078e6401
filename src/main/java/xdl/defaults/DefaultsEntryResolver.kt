package xdl.defaults

import xdl.data.ast.AnonymousBlock
import xdl.data.ast.NamedBlock
import xdl.data.ast.PropertyAssignment
import xdl.data.ast.QualifiedName
import xdl.data.ast.headText
import xdl.eval.ActivationPath
import xdl.eval.BodyEvaluator
import xdl.eval.ContainerContribution
import xdl.eval.ContainerOrigin
import xdl.eval.DefaultsCell
import xdl.eval.DefaultsEnvironment
import xdl.eval.DiagnosticData
import xdl.eval.DidYouMean
import xdl.eval.EffectiveContainerContribution
import xdl.eval.EffectiveDefaultsEntry
import xdl.eval.EffectiveProperty
import xdl.eval.EffectiveRecord
import xdl.eval.EffectiveValue
import xdl.eval.EvalError
import xdl.eval.Evaluator
import xdl.eval.ExtensibleScope
import xdl.eval.ListComposedCell
import xdl.eval.ListDescriptor
import xdl.eval.MapComposedCell
import xdl.eval.MapDescriptor
import xdl.eval.PoisonedCell
import xdl.eval.PresetResolution
import xdl.eval.PresetResolver
import xdl.eval.Provenance
import xdl.eval.QName
import xdl.eval.RecordPresenceCell
import xdl.eval.ResolvedDefault
import xdl.eval.ResolvedExtension
import xdl.eval.ResolvedList
import xdl.eval.ResolvedMap
import xdl.eval.ResolvedProperty
import xdl.eval.ResolvedRecord
import xdl.eval.ResolvedRoot
import xdl.eval.ResolvedTrait
import xdl.eval.ResolvedType
import xdl.eval.ResolvedUnion
import xdl.eval.SchemaRegistry
import xdl.eval.ScopeKey
import xdl.eval.Step
import xdl.eval.TraitMembers
import xdl.eval.UnionCell
import xdl.eval.containsDefaultRule
import xdl.eval.getDeclaredProperties
import xdl.eval.isQuotationOnly
import xdl.eval.noPresets
import xdl.eval.recordBranchNamed
import xdl.eval.renderScopeLabel
import xdl.eval.renderTypeName

/**
 * Turns defaults rules into resolved entries by matching each rule head against
 * the schema registry and the preset resolver.
 */
class DefaultsEntryResolver(
    private val registry: SchemaRegistry,
    /** The defaults module being resolved, or `""` by default. */
    private val layer: String = "",
    /**
     * Looks up rule heads the schema registry does not hold, and presets for
     * rule bodies.
     *
     * @see noPresets
     */
    private val presetResolver: PresetResolver = noPresets,
) {
    /** The resolved entries of a rule list and the errors raised resolving it. */
    class ResolvedRuleList(
        val entries: List<ResolvedRule>,
        val errors: List<EvalError>,
    )

    companion object {
        // Rule ranks by the kind of target a head names.
        const val RANK_ROOT = 0
        /**
         * Extensions and records share rank 1, so rank alone never orders one against the other.
         */
        const val RANK_EXTENSION = 1
        const val RANK_RECORD = 1
        const val RANK_TRAIT_INTERSECTION = 2
        const val RANK_TRAIT = 3
        /**
         * Preset activations rank below roots, at -1.
         */
        const val RANK_PRESET_ACTIVATION = -1
    }

    /**
     * Resolve every rule in [rules].
     *
     * Errors across all rules are collected, not fail-fast, so diagnostics
     * surface together. Unresolvable rules are dropped from
     * [ResolvedRuleList.entries] and reported only through
     * [ResolvedRuleList.errors].
     */
    fun resolveRuleList(doc: String, rules: List<NamedBlock>): ResolvedRuleList {
        val errors = mutableListOf<EvalError>()
        val resolved = mutableListOf<ResolvedRule>()
        // One evaluator shared by the whole rule list.
        val bodyEval = Evaluator.bodyEvaluator(registry, presetResolver)
        for (rule in rules) {
            // A rule whose head or entry does not resolve adds nothing here, and surviving entries
            // keep the order of rules.
            resolveOne(doc, rule, bodyEval, errors)?.let { resolved += it }
        }
        // Errors collected on the shared evaluator are relabelled to this
        // document and surfaced with the head-resolution diagnostics.
        bodyEval.takeErrors().forEach { errors += it.copy(documentName = doc) }
        return ResolvedRuleList(resolved, errors)
    }

    /** `null` when the rule cannot be resolved. Otherwise a fully-built [ResolvedRule]. */
    private fun resolveOne(
        doc: String,
        rule: NamedBlock,
        bodyEval: BodyEvaluator,
        errors: MutableList<EvalError>,
    ): ResolvedRule? {
        val resolved = resolveHead(doc, rule.head, errors) ?: return null

        return buildEntry(doc, rule, resolved, bodyEval, errors)
    }

    // ---- head resolution --------------------------------------------------

    /**
     * Resolve a rule head to its [HeadResolution]: `null` when unresolvable.
     * Dispatches on arity: a single part is a simple head; any other arity is
     * a compound head.
     */
    private fun resolveHead(
        doc: String,
        head: List<QualifiedName>,
        errors: MutableList<EvalError>,
    ): HeadResolution? =
        if (head.size == 1) {
            // Only a head of exactly one part is simple, so an empty head goes to compound
            // resolution.
            resolveSimpleHead(doc, head[0], errors)
        } else {
            resolveCompoundHead(doc, head, errors)
        }

    /**
     * Every registry declaration a simple head name can match: roots and
     * extensions by block name or simple name, rule-head traits and records by
     * simple name.
     */
    private fun matchesFor(name: String): Set<Match> = buildSet {
        // The results are collected as a set, so a declaration reached by both block name and
        // simple name counts once where the two Match values are equal.
        registry.rootsWithBlockName(name).forEach { add(Match.Root(it)) }
        registry.rootsWithSimpleName(name).forEach { add(Match.Root(it)) }
        registry.findExtensionsByBlockName(name).forEach { add(Match.Extension(it)) }
        registry.extensionsWithSimpleName(name).forEach { add(Match.Extension(it)) }
        registry.ruleHeadTraitsWithSimpleName(name).forEach { add(Match.Trait(it)) }
        registry.recordsWithSimpleName(name).forEach { add(Match.Record(it)) }
    }

    /**
     * Does [name] name a trait that [isQuotationOnly] excludes from heading a
     * rule? Such a head is diagnosed as such rather than as unknown.
     */
    private fun namesQuotationOnlyTrait(name: String): Boolean =
        registry.traitsWithSimpleName(name).any { it.isQuotationOnly() }

    /**
     * Resolve a single-part head: a dotted name by its absolute qname, otherwise
     * by its registry matches — none falls back to the preset table, one
     * resolves, several are ambiguous.
     */
    private fun resolveSimpleHead(
        doc: String,
        head: QualifiedName,
        errors: MutableList<EvalError>,
    ): HeadResolution? {
        // A dotted single-part head resolves by absolute qname, not through the
        // flat table.
        if (head.isQualified) return resolveAbsoluteHead(doc, head, errors)
        val matches = matchesFor(head.text)
        // Zero matches try the preset table, exactly one resolves, and two or more are reported as
        // ambiguous.
        return when (matches.size) {
            0 -> {
                // A quotation-only trait cannot head a defaults rule; say so
                // rather than report the name as unknown.
                if (namesQuotationOnlyTrait(head.text)) {
                    errors += quotationOnlyHead(doc, head)
                    null
                } else {
                    // No registry match: fall back to the preset table.
                    headFromTable(doc, head, registry.knownRuleHeadNames(), errors)
                }
            }
            1 -> {
                val hit = matches.first()
                headResolutionFor(hit)
            }
            else -> {
                // The ambiguity error lists the qname of every match so the writer can qualify the
                // head.
                errors += ambiguous(doc, head, matches.map { matchQName(it) })
                null
            }
        }
    }

    /**
     * The diagnostic for a head naming a quotation-only trait, which cannot head
     * a defaults rule on its own.
     */
    private fun quotationOnlyHead(doc: String, head: QualifiedName): EvalError =
        EvalError(
            head.loc,
            doc,
            "trait '${head.text}' cannot head a defaults rule on its own: every property " +
                "it declares is '[default]'- or '[String: default]'-typed, which a rule " +
                "body may not assign (no defaults-about-defaults); use a compound head " +
                "('${head.text} & <trait>') to target the scopes carrying it",
            head.endLoc,
        )

    /**
     * Resolve a single-part head through the preset resolver when the registry
     * has no match. `null` + an error is recorded on any failure. [known] is the
     * listing of known names, widened by [widenWithTableNames].
     */
    private fun headFromTable(
        doc: String,
        head: QualifiedName,
        known: List<String>,
        errors: MutableList<EvalError>,
    ): HeadResolution? =
        when (val lookup = presetResolver.resolveRuleHead(head.text)) {
            is PresetResolution.Found -> {
                // A preset found for the head resolves to a scope together with the preset's
                // environment.
                scopeHeadResolution(lookup.target, lookup.environment)
            }

            is PresetResolution.Poisoned -> {
                errors += EvalError(
                    head.loc, doc,
                    "references poisoned preset '${head.text}' (via ${lookup.detail})",
                    head.endLoc,
                )
                null
            }

            is PresetResolution.WrongKind, null -> {
                // A preset name cannot head a defaults rule.
                if (!head.isQualified && presetResolver.unavailableReason(head.text) != null) {
                    errors += EvalError(
                        head.loc, doc,
                        "preset '${head.text}' cannot head a defaults rule; a defaults rule names " +
                            "a root, extension, record or trait, and only another preset can refine a preset",
                        head.endLoc,
                    )
                    null
                } else {
                    // Otherwise the name is genuinely unknown.
                    errors += unknown(doc, head, widenWithTableNames(known))
                    null
                }
            }
        }

    /**
     * [known] completed with the preset resolver's top-level, value and
     * activation names, deduplicated; unchanged when the resolver lists none.
     */
    private fun widenWithTableNames(known: List<String>): List<String> {
        // The table names are appended after the registry names, so registry suggestions keep
        // their place.
        val fromTable =
            presetResolver.topLevelNames() + presetResolver.valueNames() + presetResolver.activationNames()
        // For example, known [a, b] with table names [b, c] gives [a, b, c]. When the table lists
        // nothing, known is returned as is, without deduplication.
        return if (fromTable.isEmpty()) known else (known + fromTable).distinct()
    }

    /**
     * Resolve a dotted head by its exact absolute qname. An unresolved name or a
     * quotation-only trait records an error.
     */
    private fun resolveAbsoluteHead(
        doc: String,
        head: QualifiedName,
        errors: MutableList<EvalError>,
    ): HeadResolution? {
        val qname = qnameOf(head)
        val match = absoluteMatch(qname)
        val e: EvalError
        if (match == null) {
            // Suggest the concrete targets and the traits that may head a rule.
            val known =
                concreteQNames() + registry.allTraits().filterNot { it.isQuotationOnly() }.map { it.qname }
            e = unknownAbsolute(doc, head, qname, known)
        } else if (match is Match.Trait && match.trait.isQuotationOnly()) {
            e = quotationOnlyHead(doc, head)
        } else {
            return headResolutionFor(match)
        }
        // Each failed dotted head records exactly one error.
        errors += e
        return null
    }

    /** The declaration an absolute qname names, tried as root, extension, record, then trait. */
    private fun absoluteMatch(qname: QName): Match? =
        registry.resolveRootByQName(qname)?.let(Match::Root)
            ?: registry.resolveExtensionByQName(qname)?.let(Match::Extension)
            ?: registry.resolveRecord(qname)?.let(Match::Record)
            ?: registry.resolveTrait(qname)?.let(Match::Trait)

    /** The full path of a dotted definition reference (`pkg.Name` → `[pkg, Name]`). */
    private fun qnameOf(name: QualifiedName): QName = QName(name.parts.map { it.name })

    /** Every part of a qname but its last. */
    private val QName.packageParts: List<String>
        get() = parts.dropLast(1)

    /** The simple names of those [candidates] declared in [written]'s package. */
    private fun namesInPackageOf(written: QName, candidates: List<QName>): List<String> {
        val pkg = written.packageParts
        // Packages must be equal part for part, so names in sub- or parent packages are not
        // suggested. For example, written pkg.sub.Foo with candidates pkg.sub.Bar and pkg.Baz
        // gives [Bar].
        return candidates.mapNotNull { q -> q.last.takeIf { q.packageParts == pkg } }
    }

    /**
     * The diagnostic for an unresolved dotted head: roots and extensions with its
     * block name in its package are listed by their declared names; otherwise
     * [pool]'s names in that package are suggested.
     */
    private fun unknownAbsolute(doc: String, head: QualifiedName, qname: QName, pool: List<QName>): EvalError {
        val pkg = qname.packageParts
        // These are roots and extensions whose block name equals the written last part in the same
        // package. That means the head used a block name where a declared name is required.
        val declared = (registry.rootsWithBlockName(qname.last) + registry.findExtensionsByBlockName(qname.last))
            .map { it.qname }
            .filter { it.packageParts == pkg }
        // When no such declaration exists, the error falls back to the pool's names in the written
        // package.
        return if (declared.isEmpty()) {
            unknown(doc, head, namesInPackageOf(qname, pool))
        } else {
            unknownTarget(
                doc,
                head,
                declared.map { it.toString() }.sorted(),
                "; a qualified rule head names a declaration by its declared name",
            )
        }
    }

    /**
     * Roots come first, then extensions, then records; traits are left out.
     */
    private fun concreteQNames(): List<QName> =
        buildList {
            // `mapTo(this)` appends into the list being built rather than creating a new one.
            registry.allRoots().mapTo(this) { it.qname }
            registry.allExtensions().mapTo(this) { it.qname }
            registry.allRecords().mapTo(this) { it.qname }
        }

    /**
     * Renders the full qualified name of whichever declaration the match holds.
     */
    private fun matchQName(m: Match): String = when (m) {
        is Match.Root -> m.root.qname.toString()
        is Match.Extension -> m.extension.qname.toString()
        is Match.Record -> m.record.qname.toString()
        is Match.Trait -> m.trait.qname.toString()
    }

    /**
     * A trait head covers every scope that has the trait, while a concrete head covers only
     * itself.
     */
    private fun headResolutionFor(match: Match): HeadResolution = when (match) {
        is Match.Root -> scopeHeadResolution(match.root)
        is Match.Extension -> scopeHeadResolution(match.extension)
        is Match.Record -> scopeHeadResolution(match.record)
        is Match.Trait -> HeadResolution(
            fanOut = registry.scopesWithTrait(match.trait),
            validProps = match.trait.properties,
            key = ScopeKey.Trait(TraitMembers.of(match.trait.qname)),
            rank = RANK_TRAIT,
            declaringLabel = "trait '${match.trait.qname.last}'",
        )
    }

    /**
     * The [HeadResolution] of a defaults block whose head is the concrete [scope] itself.
     * [inheritedLayer] becomes the resolution's base layer.
     */
    private fun scopeHeadResolution(
        scope: ExtensibleScope,
        inheritedLayer: DefaultsEnvironment? = null,
    ): HeadResolution = when (scope) {
        is ResolvedRoot -> HeadResolution(
            fanOut = listOf(scope),
            validProps = scope.rootProperties,
            key = ScopeKey.Root(scope.blockName),
            rank = RANK_ROOT,
            declaringLabel = "root '${scope.blockName}'",
            inheritedLayer = inheritedLayer,
        )
        is ResolvedExtension -> HeadResolution(
            fanOut = listOf(scope),
            validProps = scope.rootProperties,
            key = ScopeKey.Extension(scope.blockName),
            rank = RANK_EXTENSION,
            declaringLabel = "extension '${scope.blockName}'",
            inheritedLayer = inheritedLayer,
        )
        is ResolvedRecord -> HeadResolution(
            fanOut = listOf(scope),
            validProps = getDeclaredProperties(scope),
            key = ScopeKey.Record(scope.qname),
            rank = RANK_RECORD,
            declaringLabel = "record '${scope.qname.last}'",
            inheritedLayer = inheritedLayer,
        )
    }

    // ── Compound (trait-intersection) heads ─────────────────────────────────────

    /**
     * Resolves a `&`-separated head of traits to a [HeadResolution], or `null` after appending a
     * diagnostic.
     *
     * An all-trait intersection `A & B & C` resolves to the scopes that have *every* trait, with the
     * properties of all the traits, pooled under the intersection group key. A record component is
     * rejected, and so is a trait named twice.
     */
    private fun resolveCompoundHead(
        doc: String,
        head: List<QualifiedName>,
        errors: MutableList<EvalError>,
    ): HeadResolution? {
        // Each component is resolved twice: as a trait (it joins the intersection) and as a record.
        val traits = ArrayList<ResolvedTrait>(head.size)
        for ((i, component) in head.withIndex()) {
            // A qualified component resolves exactly, giving at most one trait and one record; an
            // unqualified one may match several of each by simple name.
            val qname = if (component.isQualified) qnameOf(component) else null
            val traitCandidates = if (qname != null) {
                listOfNotNull(registry.resolveTrait(qname))
            } else {
                registry.traitsWithSimpleName(component.text)
            }
            val recordCandidates = if (qname != null) {
                listOfNotNull(registry.resolveRecord(qname))
            } else {
                registry.recordsWithSimpleName(component.text)
            }
            // Trait and record matches are counted together, so a name that hits one trait and one
            // record is ambiguous, just like two traits.
            when (traitCandidates.size + recordCandidates.size) {
                0 -> {
                    val named = namedBesides(head, i, traits)
                    // Suggest the traits of the qualifier's package when it yields any, otherwise
                    // every known trait name, leaving out the traits already named.
                    val candidates = qname?.let { written ->
                        namesInPackageOf(
                            written,
                            registry.allTraits()
                                .filter { t -> named.none { n -> n === t } }
                                .map { t -> t.qname },
                        )
                    } ?: registry.knownTraitNames().filter { n ->
                        named.none { t -> t === soleTraitNamed(n) }
                    }
                    errors.add(unknown(doc, component, candidates))
                    // Every failure path adds one diagnostic and returns at once, so later
                    // components of the head are not checked.
                    return null
                }
                1 -> {
                    // With exactly one candidate, a missing trait means the single match is a
                    // record.
                    val trait = traitCandidates.singleOrNull() ?: run {
                        errors.add(
                            EvalError(
                                component.loc,
                                doc,
                                "record '${component.text}' cannot be combined in a trait intersection",
                                endLoc = component.endLoc,
                            )
                        )
                        return null
                    }
                    // The check is by identity, so a trait written once simply and once qualified
                    // still counts as a repeat, because both spellings resolve to the same object.
                    if (traits.any { it === trait }) {
                        errors.add(
                            EvalError(
                                component.loc,
                                doc,
                                "repeated component '${component.text}' in a trait intersection; '&' " +
                                    "is idempotent, so each trait may appear once",
                                endLoc = component.endLoc,
                            )
                        )
                        return null
                    }
                    traits.add(trait)
                }
                // A name matching more than one trait, or a trait and a record at once, cannot
                // stand alone — suggest qualifying and every fully-qualified target at once.
                else -> {
                    val named = namedBesides(head, i, traits)
                    errors.add(
                        ambiguous(
                            doc,
                            component,
                            traitCandidates.map { it.qname.toString() } +
                                recordCandidates.map { it.qname.toString() },
                            traitCandidates
                                .filter { t -> named.none { n -> n === t } }
                                .map { t -> t.qname.toString() },
                        )
                    )
                    return null
                }
            }
        }

        // Each trait's scopes become a set and the sets are intersected, so only scopes carrying
        // every trait remain: A on {X, Y} and B on {Y, Z} give {Y}. `reduce` throws on an empty
        // list, so at least one trait must have been collected.
        val scopes = traits.map { registry.scopesWithTrait(it).toSet() }
            .reduce { a, b -> a intersect b }
        val members = TraitMembers.of(traits.map { it.qname })
        val key = ScopeKey.Trait(members)
        // `flatMap` keeps each trait's properties in head order; nothing here removes a property
        // declared by more than one trait.
        return HeadResolution(
            fanOut = scopes.toList(),
            validProps = traits.flatMap { it.properties },
            key = key,
            rank = RANK_TRAIT_INTERSECTION,
            declaringLabel = renderScopeLabel(key),
        )
    }

    /** [resolved] plus every trait named by a head component after [index] that resolves to exactly one trait. */
    private fun namedBesides(
        head: List<QualifiedName>,
        index: Int,
        resolved: List<ResolvedTrait>,
    ): List<ResolvedTrait> =
        resolved + head.subList(index + 1, head.size).mapNotNull(::soleTrait)

    /**
     * A qualified component is resolved directly. A simple name counts only when exactly one trait
     * has it and no record shares it.
     */
    private fun soleTrait(component: QualifiedName): ResolvedTrait? =
        if (component.isQualified) registry.resolveTrait(qnameOf(component)) else soleTraitNamed(component.text)

    /** The only trait with this simple name, provided no record shares the name. */
    private fun soleTraitNamed(name: String): ResolvedTrait? =
        registry.traitsWithSimpleName(name).singleOrNull()?.takeIf { registry.recordsWithSimpleName(name).isEmpty() }

    fun resolvePresetHead(
        doc: String,
        head: List<QualifiedName>,
        errors: MutableList<EvalError>,
    ): HeadResolution? {
        // A multi-component head is an intersection and is rejected before any name lookup.
        if (head.size > 1) {
            errors.add(
                EvalError(
                    head.first().loc,
                    doc,
                    "a preset head must be a single root, extension, or record name; '" + headText(head) +
                        "' is a trait intersection",
                    head.last().endLoc,
                ),
            )
            return null
        }
        val name = head[0]
        if (name.isQualified) {
            return resolveAbsolutePresetHead(doc, name, errors)
        }
        val matches = matchesFor(name.text)
        val concrete = matches.filterNot { it is Match.Trait }
        // The order of these branches matters: a quotation-only trait is reported as a trait
        // before the known-head table is tried, and an all-trait match set is rejected before the
        // size check.
        return when {
            matches.isEmpty() && namesQuotationOnlyTrait(name.text) -> {
                errors.add(traitPresetHeadError(doc, name))
                null
            }
            matches.isEmpty() -> headFromTable(doc, name, registry.knownConcreteRuleHeadNames(), errors)
            concrete.isEmpty() -> {
                errors.add(traitPresetHeadError(doc, name))
                null
            }
            // Reached only when concrete is non-empty, so the single match is concrete.
            matches.size == 1 -> headResolutionFor(concrete.first())
            else -> {
                // This covers several concrete matches and also one concrete match alongside
                // traits; both full and concrete candidate lists go into the message.
                errors.add(ambiguous(doc, name, matches.map { matchQName(it) }, concrete.map { matchQName(it) }))
                null
            }
        }
    }

    private fun resolveAbsolutePresetHead(
        doc: String,
        head: QualifiedName,
        errors: MutableList<EvalError>,
    ): HeadResolution? {
        val qname = qnameOf(head)
        // Only failures reach errors.add; a concrete match returns from inside the when, so
        // nothing is added for it.
        errors.add(
            when (val match = absoluteMatch(qname)) {
                null -> unknownAbsolute(doc, head, qname, concreteQNames())
                is Match.Trait -> traitPresetHeadError(doc, head)
                else -> return headResolutionFor(match)
            },
        )
        return null
    }

    private fun traitPresetHeadError(doc: String, head: QualifiedName): EvalError =
        EvalError(
            head.loc,
            doc,
            "a preset head must name a root, extension, or record; '" + head.text + "' is a trait",
            head.endLoc,
        )

    fun firstConcreteMatchLabel(name: String): String? {
        // Traits are skipped, so the label describes the first concrete match, or is null when
        // every match is a trait or there is none.
        val m = matchesFor(name).firstOrNull { it !is Match.Trait } ?: return null
        return when (m) {
            is Match.Root -> "root block name '" + m.root.blockName + "'"
            is Match.Extension -> "extension block name '" + m.extension.blockName + "'"
            is Match.Record -> "record '" + m.record.qname.last + "'"
            is Match.Trait -> error("unreachable: filtered above")
        }
    }

    /**
     * A twin of [ctx] sharing its outputs but collecting errors into a list nobody reads;
     * created once and cached on both contexts.
     */
    private fun silentTwin(ctx: WalkContext): WalkContext =
        ctx.silent ?: WalkContext(
            ctx.doc,
            ctx.ruleKey,
            Evaluator.bodyEvaluator(registry, presetResolver),
            ArrayList(),
            ctx.contributions,
            ctx.activations,
            ctx.inheritedPoisons,
            ctx.appliedMarks,
        ).also {
            // The twin is its own silent twin, so silencing it again returns the same context and
            // never builds a third one.
            it.silent = it
            // Caching on the original means later calls reuse this twin, and any errors it has
            // collected stay unread.
            ctx.silent = it
        }

    private fun buildEntry(
        doc: String,
        rule: NamedBlock,
        resolved: HeadResolution,
        bodyEval: BodyEvaluator,
        errors: MutableList<EvalError>,
    ): ResolvedRule {
        // Each rule starts with empty contribution, activation, poison and mark lists, so rules
        // never share collected output.
        val ctx = WalkContext(doc, resolved.key, bodyEval, errors, ArrayList(), ArrayList(), ArrayList(), ArrayList())
        // One top-level target per fan-out root, so a body assignment contributes to every root at
        // once.
        val topTargets = resolved.fanOut.map { CellTarget(ActivationPath.of(it)) }

        val effProps = walkBody(ctx, rule.properties, resolved.validProps, topTargets, resolved.declaringLabel)
        resolved.inheritedLayer?.let { inh ->
            // Replay every non-empty node of the inherited layer onto the refined plane.
            val plane = Plane.Refined
            if (!inh.isEmpty()) {
                for ((path, node) in inh.nodes()) {
                    // Nodes with no cells, activations or presets would replay nothing, so they
                    // are skipped.
                    if (node.cells.isEmpty() && node.activationOrigins.isEmpty() && node.appliedPresets.isEmpty()) {
                        continue
                    }
                    val targets = listOf(CellTarget(path))
                    // Presets replayed onto the refined plane sit one level deeper than where
                    // they were applied; a mark at depth 0 is recorded at depth 1.
                    val deeper = if (plane == Plane.Refined) 1 else 0
                    for ((name, a) in node.appliedPresets) {
                        ctx.appliedMarks.add(AppliedMark(path, name, a.by, a.depth + deeper))
                    }
                    for (act in node.activationOrigins) {
                        ctx.activations.add(
                            ExtActivation(
                                path,
                                act.documentName,
                                act.loc,
                                act.endLoc,
                                act.layer,
                            ),
                        )
                    }
                    for ((name, cell) in node.cells.entries) {
                        inheritCell(ctx, targets, name, cell, plane)
                    }
                }
            }
        }
        val key = resolved.key
        // The entry records only the first fan-out root, or null when fanOut is empty. The full
        // fan-out list travels alongside it.
        return ResolvedRule(
            rule,
            EffectiveDefaultsEntry(
                key,
                resolved.fanOut.firstOrNull(),
                rule.head,
                effProps,
                rule.loc,
                rule.endLoc,
                rule.docComment?.text,
            ),
            resolved.fanOut,
            resolved.rank,
            renderScopeLabel(resolved.key),
            ctx.contributions,
            ctx.activations,
            ctx.inheritedPoisons,
            ctx.appliedMarks,
        )
    }

    private fun walkBody(
        ctx: WalkContext,
        assignments: List<PropertyAssignment>,
        validProps: List<ResolvedProperty>,
        targets: List<CellTarget>,
        topLevelLabel: String?,
    ): List<EffectiveProperty> {
        // If two properties share a name, the later one wins the lookup.
        val byName = validProps.associateBy { it.name }
        val effProps = ArrayList<EffectiveProperty>()
        for (assignment in assignments) {
            val rp = byName[assignment.name.name]
            if (rp == null) {
                handleUnknown(ctx, assignment, targets, validProps, topLevelLabel)
                continue
            }
            // Such a property gets no display entry and no contribution, only the error.
            if (containsDefaultRule(rp.type)) {
                ctx.errors.add(
                    EvalError(
                        assignment.name.loc,
                        ctx.doc,
                        "a defaults rule may not assign '" + renderTypeName(rp.type) + "'-typed property '" +
                            rp.name + "' (no defaults-about-defaults)",
                        assignment.name.endLoc,
                    ),
                )
                continue
            }
            dispatchKnownProperty(ctx, assignment, rp, targets, effProps)
        }
        return effProps
    }

    private fun dispatchKnownProperty(
        ctx: WalkContext,
        assignment: PropertyAssignment,
        rp: ResolvedProperty,
        targets: List<CellTarget>,
        effProps: MutableList<EffectiveProperty>,
    ) {
        when (val type = rp.type) {
            is ResolvedList -> {
                // A null descriptor skips both the display property and the contribution for this
                // assignment.
                val descriptor = ctx.bodyEval.extractListDescriptor(assignment.value, type) ?: return
                val display = EffectiveContainerContribution(
                    ContainerContribution.OfList(descriptor, type),
                    assignment.value.loc,
                    assignment.value.endLoc,
                )
                // The display entry uses the value's span, while the contribution uses the whole
                // assignment's span.
                effProps.add(displayProperty(rp, display, assignment))
                ctx.contributions.add(
                    LeafContribution(
                        targets,
                        rp.name,
                        EntryValue.ListContribution(descriptor, ctx.doc, assignment.loc, assignment.endLoc, ctx.ruleKey),
                    ),
                )
            }
            is ResolvedMap -> {
                val descriptor = ctx.bodyEval.extractMapDescriptor(assignment.value, type) ?: return
                val display = EffectiveContainerContribution(
                    ContainerContribution.OfMap(descriptor, type),
                    assignment.value.loc,
                    assignment.value.endLoc,
                )
                effProps.add(displayProperty(rp, display, assignment))
                ctx.contributions.add(
                    LeafContribution(
                        targets,
                        rp.name,
                        EntryValue.MapContribution(descriptor, ctx.doc, assignment.loc, assignment.endLoc, ctx.ruleKey),
                    ),
                )
            }
            is ResolvedRecord -> handleRecordProperty(ctx, assignment, rp, type, targets, effProps)
            is ResolvedUnion -> handleUnionProperty(ctx, assignment, rp, type, targets, effProps)
            else -> {
                // A failed standalone evaluation drops the assignment, just as a null descriptor
                // does for lists and maps.
                val value = ctx.bodyEval.evaluateStandalone(assignment.value, type) ?: return
                effProps.add(displayProperty(rp, value, assignment))
                ctx.contributions.add(
                    LeafContribution(
                        targets,
                        rp.name,
                        EntryValue.Whole(
                            ResolvedDefault(value, ctx.ruleKey, ctx.doc, assignment.loc, assignment.endLoc, layer),
                        ),
                    ),
                )
            }
        }
    }

    // ── Body walk ───────────────────────────────────────────────────────────

    // A record-typed property: an anonymous block is walked into the record's scope, a named block that
    // references a preset of this record type is contributed as a reference, anything else is only evaluated.
    private fun handleRecordProperty(
        ctx: WalkContext, assignment: PropertyAssignment, rp: ResolvedProperty, type: ResolvedRecord,
        targets: List<CellTarget>, effProps: MutableList<EffectiveProperty>,
    ) {
        when (val value = assignment.value) {
            // A structural record entry (`rec: { … }`): it writes a presence marker for the field itself,
            // then walks its children into the record's scope.
            is AnonymousBlock -> {
                // The presence marker is written before the children are walked, so the field
                // counts as present even when the block is empty.
                ctx.contributions.add(LeafContribution(
                    targets, rp.name, EntryValue.RecordPresence(ctx.doc, assignment.loc, assignment.endLoc, ctx.ruleKey)))
                val childProps = walkBody(ctx, value.properties, getDeclaredProperties(type),
                    stepTargets(targets, rp.name, type), topLevelLabel = null)
                // Rule indices of -1 mark a record built from an entry body rather than from a
                // rule entry.
                val record = EffectiveRecord(childProps, emptyList(), type,
                    ruleIndex = -1, ruleEntryIndex = -1, loc = value.loc, endLoc = value.endLoc)
                effProps.add(displayProperty(rp, record, assignment))
            }
            is NamedBlock -> {
                // Identity comparison: only the very same resolved record instance is accepted,
                // not a structurally equal one.
                val reference = valueReference(value) { it === type }
                if (reference == null) {
                    // Not a reference to a preset of this record type: evaluate it for its diagnostics only.
                    ctx.bodyEval.evaluateStandalone(value, type)
                    return
                }
                // If evaluation yields nothing, the entry contributes nothing at all: no presence
                // marker, no display property, no inherited cells.
                val evaluated = ctx.bodyEval.evaluateStandalone(value, type) ?: return
                effProps.add(displayProperty(rp, evaluated, assignment))
                ctx.contributions.add(LeafContribution(targets, rp.name,
                    EntryValue.RecordPresence(ctx.doc, assignment.loc, assignment.endLoc, ctx.ruleKey)))
                contributeReference(ctx, reference, value, rp.name, targets)
            }
            else -> {
                // A scalar value for a record field: evaluated for its diagnostics, no contributions.
                ctx.bodyEval.evaluateStandalone(value, type)
            }
        }
    }

    private fun valueReference(
        value: NamedBlock,
        accepts: (ResolvedRecord) -> Boolean,
    ): ValueReference? {
        // Only a block with a simple name can reference a preset; anything else is treated as a
        // plain value.
        val name = value.simpleName?.name ?: return null
        // The name is resolved against an empty environment, so whether it counts as a reference
        // never depends on the layer the walk is currently in.
        val resolution = presetResolver.resolveValue(name, DefaultsEnvironment.EMPTY)
        if (resolution !is PresetResolution.Found) return null
        val scope = resolution.target as? ResolvedRecord ?: return null
        if (!accepts(scope)) return null
        return ValueReference(scope, resolution.environment)
    }

    /**
     * Walk a reference's body silently inside its record scope, then inherit the referenced layer's
     * applied presets, activations and cells, re-rooted under the entry's coordinate, on the referenced plane.
     */
    private fun contributeReference(
        ctx: WalkContext, reference: ValueReference, value: NamedBlock,
        propName: String, targets: List<CellTarget>,
    ) {
        val scope = reference.scope
        val childTargets = stepTargets(targets, propName, scope)
        // The caller has already evaluated this body with diagnostics, so this walk uses a silent
        // context to avoid reporting them a second time.
        walkBody(silentTwin(ctx), value.properties, getDeclaredProperties(scope), childTargets, topLevelLabel = null)
        val layer = reference.layer
        val plane = Plane.Referenced
        if (!layer.isEmpty()) {
            for ((path, node) in layer.nodes()) {
                // Nodes carrying no cells, activations or applied presets have nothing to inherit
                // and are skipped.
                if (node.cells.isEmpty() && node.activationOrigins.isEmpty() && node.appliedPresets.isEmpty()) {
                    continue
                }
                // A path headed at the referenced scope is copied once per child target; with two
                // targets, one node yields two inherited paths.
                for (newPath in rerootUnder(path, scope, childTargets)) {
                    val cellTargets = listOf(CellTarget(newPath))
                    // Marks inherited on the refined plane would lie one level deeper than in
                    // their source layer; on the referenced plane the source depth is kept
                    // unchanged.
                    val deeper = if (plane == Plane.Refined) 1 else 0
                    for ((name, applied) in node.appliedPresets) {
                        ctx.appliedMarks.add(AppliedMark(newPath, name, applied.by, applied.depth + deeper))
                    }
                    for (origin in node.activationOrigins) {
                        ctx.activations.add(ExtActivation(newPath, origin.documentName, origin.loc,
                            origin.endLoc, origin.layer))
                    }
                    for ((name, cell) in node.cells) {
                        inheritCell(ctx, cellTargets, name, cell, plane)
                    }
                }
            }
        }
    }

    private fun stepTargets(
        targets: List<CellTarget>, name: String, scope: ExtensibleScope,
    ): List<CellTarget> {
        val step = Step(name, scope)
        // Each target is extended by one step, e.g. targets [a, b] with name "x" become [a.x,
        // b.x].
        return targets.map { CellTarget(it.path.plus(step)) }
    }

    // A path headed at the referenced scope is re-rooted under every child target; any other path is kept.
    private fun rerootUnder(
        path: ActivationPath, head: ExtensibleScope, childTargets: List<CellTarget>,
    ): List<ActivationPath> =
        if (path.head != head) listOf(path)
        else childTargets.map { it.path.plus(path.steps) }

    // ── Union-property dispatch ─────────────────────────────────────────────

    private fun handleUnionProperty(
        ctx: WalkContext, assignment: PropertyAssignment, rp: ResolvedProperty, type: ResolvedUnion,
        targets: List<CellTarget>, effProps: MutableList<EffectiveProperty>,
    ) {
        when (val value = assignment.value) {
            is NamedBlock -> {
                // A block named by one of the union's record branches contributes that branch; otherwise
                // it may reference a preset whose record is one of the union's branches.
                val head = value.soleName
                val branch = if (head != null) recordBranchNamed(type, head) else null
                if (branch != null && head != null) {
                    contributeUnionBranch(ctx, assignment, rp, targets, effProps, branch, value.properties,
                        relStart = head.last.loc, relEnd = head.last.endLoc, presenceLoc = value.loc, endLoc = value.endLoc)
                    return
                }
                // As for record properties, a branch must be the identical resolved record, not
                // merely an equal one.
                val reference = valueReference(value) { s -> type.branches.any { it === s } }
                if (reference == null) {
                    ctx.bodyEval.evaluateStandalone(value, type)
                    return
                }
                val evaluated = ctx.bodyEval.evaluateStandalone(value, type) ?: return
                effProps.add(displayProperty(rp, evaluated, assignment))
                // A referenced preset's branch is recorded on the referenced plane, unlike a
                // scalar value's branch.
                ctx.contributions.add(LeafContribution(targets, rp.name,
                    EntryValue.UnionBranch(reference.scope, null, ctx.doc,
                        assignment.loc, assignment.endLoc, ctx.ruleKey), Plane.Referenced))
                contributeReference(ctx, reference, value, rp.name, targets)
            }
            is AnonymousBlock -> {
                // An anonymous record literal selects its branch by its property keys.
                val keys = value.properties.map { it.name.name }.toSet()
                // Duplicate keys have already collapsed in the set, so they do not affect branch
                // selection.
                val branch = registry.selectUniqueBestRecordBranch(type, keys)
                if (branch != null) {
                    contributeUnionBranch(ctx, assignment, rp, targets, effProps, branch, value.properties,
                        relStart = -1, relEnd = -1, presenceLoc = value.loc, endLoc = value.endLoc)
                } else {
                    // No unique branch: several accepting record branches are ambiguous, none is a mismatch.
                    val accepting = type.branches.filterIsInstance<ResolvedRecord>()
                        .filter { registry.recordBranchAcceptsKeys(keys, it) }
                    // Fewer than two accepting branches is reported as a structural mismatch
                    // rather than as an ambiguity.
                    if (accepting.size >= 2) {
                        ctx.errors.add(EvalError(value.loc, ctx.doc,
                            "ambiguous union record-branch default; properties {${keys.sorted().joinToString(", ")}} " +
                            "match branches [${accepting.joinToString(", ") { it.qname.last }}] " +
                            "— name the branch: '${rp.name} <Branch> { … }'", value.endLoc))
                    } else {
                        ctx.errors.add(EvalError(value.loc, ctx.doc,
                            "no record branch of union " +
                            "[${type.branches.joinToString(", ") { it.toString() }}] " +
                            "structurally matches {${keys.sorted().joinToString(", ")}}", value.endLoc))
                    }
                }
            }
            else -> {
                // A scalar value: its evaluated type is recorded as the selected branch.
                val evaluated = ctx.bodyEval.evaluateStandalone(value, type) ?: return
                // A scalar contributes only the branch given by its evaluated type; it has no
                // nested cells to walk.
                effProps.add(displayProperty(rp, evaluated, assignment))
                ctx.contributions.add(LeafContribution(targets, rp.name,
                    EntryValue.UnionBranch(evaluated.type, evaluated, ctx.doc,
                        assignment.loc, assignment.endLoc, ctx.ruleKey)))
            }
        }
    }

    /**
     * Offer a union-branch record literal as a leaf contribution, walk its body against the
     * branch's declared properties and show it as an effective record.
     */
    private fun contributeUnionBranch(
        ctx: WalkContext,
        pa: PropertyAssignment,
        rp: ResolvedProperty,
        targets: List<CellTarget>,
        out: MutableList<EffectiveProperty>,
        branch: ResolvedRecord,
        properties: List<PropertyAssignment>,
        relStart: Int, relEnd: Int,
        presenceLoc: Int, endLoc: Int,
    ) {
        // The branch literal itself is recorded as a leaf at the current targets before its body
        // is walked.
        ctx.contributions += LeafContribution(
            targets, rp.name,
            EntryValue.UnionBranch(branch, null, ctx.doc, pa.loc, pa.endLoc, ctx.ruleKey)
        )
        // The body's targets are stepped into rp.name with the branch as their scope.
        val updated = walkBody(ctx, properties, getDeclaredProperties(branch), stepTargets(targets, rp.name, branch), null)
        val node = EffectiveRecord(updated, emptyList(), branch, relStart, relEnd, presenceLoc, endLoc)
        out.add(displayProperty(rp, node, pa))
    }

    /** A name at a value position with no slot: an extension activation, else an error. */
    private fun handleUnknown(
        ctx: WalkContext, pa: PropertyAssignment, targets: List<CellTarget>, allDeclared: List<ResolvedProperty>,
        typeLabel: String?
    ) {
        val name = pa.name.name
        // A rule body block named like an extension activates the extensions keyed by
        // that block name.
        val exts = registry.findExtensionsByBlockName(name)
        if (exts.isNotEmpty()) {
            activateExtensionInRule(ctx, pa, exts, targets)
            return
        }
        // Otherwise the name may activate a preset as an extension. `Found` carries the
        // target extension and the environment whose layer is inherited.
        when (val resolved = presetResolver.resolveActivation(name, DefaultsEnvironment.EMPTY)) {
            // No preset: fall through to the diagnostics below.
            null -> {}
            // Activate the preset's extension, then inherit its referenced layer.
            is PresetResolution.Found -> {
                // A Found result is treated as an extension target. Any other target type makes
                // this cast throw.
                val ext = resolved.target as ResolvedExtension
                activateExtensionInRule(ctx, pa, listOf(ext), targets)
                inheritReferencedLayer(ctx, resolved.environment, ext, targets)
                return
            }
            // Targets a scope of another kind — named in the message.
            is PresetResolution.WrongKind -> {
                ctx.errors += EvalError(
                    pa.name.loc, ctx.doc,
                    "preset '$name' targets ${resolved.kindLabel} '${resolved.scopeName}' — not usable as an extension activation",
                    pa.name.endLoc,
                )
                return
            }
            // A poisoned preset — its detail is named in the message.
            is PresetResolution.Poisoned -> {
                ctx.errors += EvalError(
                    pa.name.loc, ctx.doc,
                    "preset '$name' is poisoned: ${resolved.detail}",
                    pa.name.endLoc,
                )
                return
            }
        }

        // The preset resolver may explain why the name is unavailable.
        val reason = presetResolver.unavailableReason(name)
        if (reason != null) {
            ctx.errors += EvalError(pa.name.loc, ctx.doc, reason, pa.name.endLoc)
            return
        }

        // Without a top-level label, the registry phrases the message and suggestions
        // against the head target's scope.
        if (typeLabel == null) {
            // The head target's scope must be a ResolvedType, and targets must be non-empty, or
            // this line throws.
            val scope = targets.first().scope as ResolvedType
            val suggestions = registry.unknownPropertySuggestions(name, scope)
            ctx.errors += EvalError(
                pa.name.loc, ctx.doc, registry.unknownPropertyMessage(name, scope),
                pa.name.endLoc,
                code = if (suggestions.isNotEmpty()) "C-DID-YOU-MEAN" else null,
                data = if (suggestions.isNotEmpty()) DiagnosticData.Suggestions(suggestions) else null,
            )
            return
        }

        // Under a top-level label, suggest from the declared property names.
        val nearby = allDeclared.map { it.name }
        // The candidates are sorted alphabetically, so the input to suggestNames does not depend
        // on declaration order.
        val suggestions = DidYouMean.suggestNames(name, nearby.sorted())
        ctx.errors += EvalError(
            pa.name.loc,
            ctx.doc,
            "property '${name}' is not declared on " +
                "${typeLabel}${DidYouMean.formatSuffix(suggestions) ?: ""}",
            pa.name.endLoc,
            code = if (suggestions.isNotEmpty()) "C-DID-YOU-MEAN" else null,
            data = if (suggestions.isNotEmpty()) DiagnosticData.Suggestions(suggestions) else null,
        )
    }

    /**
     * Activate the extensions keyed by a rule's `{ ... }` block. Every extension applicable
     * to at least one target carrier records an activation at each of its stepped targets
     * and walks the block against its root properties. When none applies, the first
     * applicability error of the first extension is reported.
     */
    private fun activateExtensionInRule(
        ctx: WalkContext, pa: PropertyAssignment, exts: List<ResolvedExtension>, targets: List<CellTarget>
    ) {
        val carriers = targets.map { it.scope }.distinct()
        // An extension is kept if it applies to at least one distinct carrier. Which targets it
        // actually reaches is narrowed again per target in applicableTargets.
        val applicableExts = exts.filter { ext -> carriers.any { registry.extensionApplicabilityError(ext, it) == null } }
        if (applicableExts.isEmpty()) {
            // exts is never empty here, because both callers pass a non-empty list. If carriers is
            // empty, no extension can apply and the generic message is used.
            val first = exts.first()
            val reason = carriers.firstNotNullOfOrNull { registry.extensionApplicabilityError(first, it) }
                ?: "extension '${pa.name.name}' is not applicable here"
            ctx.errors += EvalError(pa.name.loc, ctx.doc, reason, pa.name.endLoc)
            return
        }
        // Applicability is checked before the value's shape, so an inapplicable extension reports
        // that error rather than the missing block.
        val block = pa.value as? AnonymousBlock ?: run {
            ctx.errors += EvalError(
                pa.value.loc, ctx.doc,
                "extension '${pa.name.name}' must be activated with a '{ ... }' block",
                pa.value.endLoc
            )
            return
        }
        for (ext in applicableExts) {
            val extTargets = stepTargets(applicableTargets(targets, ext), ext.blockName, ext)
            for (t in extTargets) {
                // One activation is recorded per stepped target, stamped with this resolver's
                // layer, before the block body is walked.
                ctx.activations += ExtActivation(t.path, ctx.doc, pa.name.loc, pa.name.endLoc, layer)
            }
            walkBody(ctx, block.properties, ext.rootProperties, extTargets, null)
        }
    }

    /** The targets, one per distinct path, whose scope [ext] applies to. */
    private fun applicableTargets(targets: List<CellTarget>, ext: ResolvedExtension): List<CellTarget> =
        targets
            .distinctBy { it.path }
            .filter { registry.extensionApplicabilityError(ext, it.scope) == null }

    /**
     * Inherit a referenced preset's [layer] under the extension's stepped targets,
     * re-rooting each of its paths beneath them via [inheritLayer].
     */
    private fun inheritReferencedLayer(
        ctx: WalkContext, layer: DefaultsEnvironment, ext: ResolvedExtension, targets: List<CellTarget>
    ) {
        if (layer.isEmpty()) return
        val extTargets = stepTargets(applicableTargets(targets, ext), ext.blockName, ext)
        if (extTargets.isEmpty()) return
        // An empty result from stepTargets means there is nothing to reroot beneath, so the early
        // return above skips this call.
        inheritLayer(ctx, layer, Plane.Referenced) { rerootUnder(it, ext, extTargets) }
    }

    /**
     * Inherit [layer]'s applied presets, activations and cells onto every path [reroot]
     * maps each of its paths to, on the given [plane].
     */
    private inline fun inheritLayer(
        ctx: WalkContext, layer: DefaultsEnvironment, plane: Plane,
        reroot: (ActivationPath) -> List<ActivationPath>
    ) {
        if (layer.isEmpty()) return
        for ((path, node) in layer.nodes()) {
            // Nodes with nothing to inherit are skipped.
            if (node.cells.isEmpty() && node.activationOrigins.isEmpty() && node.appliedPresets.isEmpty()) continue
            // A node may be rerooted to several paths, and each path receives its own marks,
            // activations and cells.
            for (newPath in reroot(path)) {
                // Each inherited cell is owned by a single target at the new path.
                val owner = listOf(CellTarget(newPath))
                // Marks inherited on the refined plane count one level deeper.
                val inherited = if (plane == Plane.Refined) 1 else 0
                for ((name, a) in node.appliedPresets) {
                    ctx.appliedMarks += AppliedMark(newPath, name, a.by, a.depth + inherited)
                }
                for (act in node.activationOrigins) {
                    ctx.activations += ExtActivation(newPath, act.documentName, act.loc, act.endLoc, act.layer)
                }
                for ((name, cell) in node.cells) {
                    inheritCell(ctx, owner, name, cell, plane)
                }
            }
        }
    }

    /**
     * Re-emits an inherited cell as leaf contributions for [targets]; a
     * poisoned cell (or a container cell carrying a poison) is recorded as an
     * inherited poison instead.
     */
    private fun inheritCell(
        ctx: WalkContext,
        targets: List<CellTarget>,
        name: String,
        cell: DefaultsCell,
        plane: Plane,
    ) {
        /**
         * Each branch adds either leaf contributions or an inherited poison, never both, so a cell
         * is never half-applied.
         */
        when (cell) {
            is ResolvedDefault -> {
                // A resolved default passes through unchanged, keeping its own location and layer.
                ctx.contributions.add(LeafContribution(targets, name, EntryValue.Whole(cell), plane))
            }
            is UnionCell -> {
                // A union cell is re-emitted as its chosen branch with the cell's scalar value,
                // source, layer and preset.
                ctx.contributions.add(
                    LeafContribution(
                        targets,
                        name,
                        EntryValue.UnionBranch(
                            cell.branch,
                            cell.scalarValue,
                            cell.documentName,
                            cell.loc,
                            cell.endLoc,
                            cell.source,
                            cell.layer,
                            cell.preset,
                        ),
                        plane,
                    ),
                )
            }
            is RecordPresenceCell -> {
                ctx.contributions.add(
                    LeafContribution(
                        targets,
                        name,
                        EntryValue.RecordPresence(
                            cell.documentName,
                            cell.loc,
                            cell.endLoc,
                            cell.source,
                            cell.layer,
                            cell.preset,
                        ),
                        plane,
                    ),
                )
            }
            is ListComposedCell -> {
                // A poisoned container emits no per-descriptor contributions at all; the whole
                // cell is recorded once under its targets.
                if (cell.cellPoison != null) {
                    ctx.inheritedPoisons.add(InheritedPoison(targets, name, cell))
                } else {
                    // levels[i] pairs with descriptors[i] and origins[i], so origins must hold at
                    // least one entry per descriptor.
                    val levels = ContainerCellComposer.levels(cell.descriptors.size, cell.reachableBelow)
                    for (i in 0 until cell.descriptors.size) {
                        val origin = cell.origins[i]
                        ctx.contributions.add(
                            LeafContribution(
                                targets,
                                name,
                                EntryValue.ListContribution(
                                    cell.descriptors[i],
                                    origin.documentName,
                                    origin.loc,
                                    origin.endLoc,
                                    origin.scope,
                                    origin,
                                    cell,
                                    levels[i],
                                ),
                                plane,
                            ),
                        )
                    }
                }
            }
            is MapComposedCell -> {
                if (cell.cellPoison != null) {
                    ctx.inheritedPoisons.add(InheritedPoison(targets, name, cell))
                } else {
                    val levels = ContainerCellComposer.levels(cell.descriptors.size, cell.reachableBelow)
                    for (i in 0 until cell.descriptors.size) {
                        val origin = cell.origins[i]
                        ctx.contributions.add(
                            LeafContribution(
                                targets,
                                name,
                                EntryValue.MapContribution(
                                    cell.descriptors[i],
                                    origin.documentName,
                                    origin.loc,
                                    origin.endLoc,
                                    origin.scope,
                                    origin,
                                    cell,
                                    levels[i],
                                ),
                                plane,
                            ),
                        )
                    }
                }
            }
            is PoisonedCell -> {
                // A directly poisoned cell produces no contribution.
                ctx.inheritedPoisons.add(InheritedPoison(targets, name, cell))
            }
        }
    }

    /**
     * Location comes from the assignment's name, and provenance is always Config.
     */
    private fun displayProperty(
        rp: ResolvedProperty,
        value: EffectiveValue,
        assignment: PropertyAssignment,
    ): EffectiveProperty =
        EffectiveProperty(
            rp.name,
            rp.type,
            value,
            Provenance.Config,
            assignment.name.loc,
            assignment.name.endLoc,
        )

    /** Suggestions for a qualified name keep the name's package prefix. */
    private fun unknown(doc: String, name: QualifiedName, known: List<String>): EvalError {
        // Matching uses only the last segment, then the prefix is put back: for "ui.theme.colr"
        // with "color" known, the suggestion is "ui.theme.color".
        val suggestions = if (name.isQualified) {
            val pkg = name.parts.dropLast(1).joinToString(".") { it.name }
            DidYouMean.suggestNames(name.last.name, known).map { "$pkg.$it" }
        } else {
            DidYouMean.suggestNames(name.text, known)
        }
        return unknownTarget(doc, name, suggestions)
    }

    private fun unknownTarget(
        doc: String,
        name: QualifiedName,
        suggestions: List<String>,
        reason: String = "",
    ): EvalError {
        // A null suffix from formatSuffix becomes empty, so the message never contains "null".
        val suffix = DidYouMean.formatSuffix(suggestions) ?: ""
        return EvalError(
            name.loc,
            doc,
            "unknown target '${name.text}' in a defaults rule$reason$suffix",
            name.endLoc,
            if (suggestions.isNotEmpty()) "C-DID-YOU-MEAN" else null,
            data = if (suggestions.isNotEmpty()) DiagnosticData.Suggestions(suggestions) else null,
        )
    }

    /** Only dotted (qualified) names are offered as disambiguation candidates. */
    private fun ambiguous(
        doc: String,
        name: QualifiedName,
        qnames: List<String>,
        qualifiable: List<String> = qnames,
    ): EvalError {
        // Both lists are sorted so the message and suggestions stay the same whatever the input
        // order; for ["size", "box.size"] the only candidate is "box.size".
        val candidates = qualifiable.filter { it.contains('.') }.sorted()
        return EvalError(
            name.loc,
            doc,
            "ambiguous target '${name.text}' in a defaults rule; it matches " +
                qnames.sorted().joinToString(", ") +
                " \u2014 qualify the name to disambiguate",
            name.endLoc,
            if (candidates.isNotEmpty()) "C-AMBIGUOUS-TARGET" else null,
            data = if (candidates.isNotEmpty()) DiagnosticData.Suggestions(candidates) else null,
        )
    }

    /**
     * Equality and hashing depend on the path alone; scope is derived from it on each read.
     */
    data class CellTarget(val path: ActivationPath) {
        val scope: ExtensibleScope get() = path.innermost
    }


    /** One resolved entry of the display entries list. */
    sealed interface EntryValue {
        data class Whole(val default: ResolvedDefault) : EntryValue

        /** One contribution to a list cell. */
        data class ListContribution(
            val descriptor: ListDescriptor,
            val documentName: String,
            val loc: Int,
            val endLoc: Int,
            val scope: ScopeKey,
            val displayOrigin: ContainerOrigin? = null,
            val inheritedFrom: Any? = null,
            val inheritedLevel: Int = 0,
        ) : EntryValue

        /**
         * Unlike the other kinds, this does not implement Restamped. Display comes from the
         * optional displayOrigin, and inheritance defaults to no source at level 0.
         */
        data class MapContribution(
            val descriptor: MapDescriptor,
            val documentName: String,
            val loc: Int,
            val endLoc: Int,
            val scope: ScopeKey,
            val displayOrigin: ContainerOrigin? = null,
            val inheritedFrom: Any? = null,
            val inheritedLevel: Int = 0,
        ) : EntryValue

        /** Entry values that can override their display layer and/or preset name. */
        sealed interface Restamped {
            /**
             * Both implementations default these to null.
             */
            val displayLayer: String?
            val preset: String?
        }

        data class RecordPresence(
            val documentName: String,
            val loc: Int,
            val endLoc: Int,
            val scope: ScopeKey,
            override val displayLayer: String? = null,
            override val preset: String? = null,
        ) : EntryValue, Restamped

        /**
         * scalarValue is nullable, so a branch can be recorded without a scalar.
         */
        data class UnionBranch(
            val branch: ResolvedType,
            val scalarValue: EffectiveValue?,
            val documentName: String,
            val loc: Int,
            val endLoc: Int,
            val scope: ScopeKey,
            override val displayLayer: String? = null,
            override val preset: String? = null,
        ) : EntryValue, Restamped
    }

    /**
     * Sealed, so a `when` over entry values must cover all three kinds or have an else branch.
     */

    /** One resolved (key, property) head plus its fan-out and scope info. */
    class HeadResolution(
        val fanOut: List<ExtensibleScope>,
        val validProps: List<ResolvedProperty>,
        val key: ScopeKey,
        val rank: Int,
        val declaringLabel: String,
        /** Layer the container is inherited from, null = declared here. */
        val inheritedLayer: DefaultsEnvironment? = null,
    )

    /** One activation path with its declaration coordinates and apply layer. */
    class ExtActivation(
        val path: ActivationPath,
        val documentName: String,
        val loc: Int,
        val endLoc: Int,
        val layer: String,
    )

    /** A marked cell applied along an activation path, with its optional origin and nesting depth. */
    public class AppliedMark(
        public val path: ActivationPath,
        public val name: String,
        public val by: String?,
        public val depth: Int = 0,
    )

    /** An inherited-Poison edge: the cells it targets, the conflicting key [name] and the applied [cell]. */
    public class InheritedPoison(
        public val targets: List<CellTarget>,
        public val name: String,
        public val cell: DefaultsCell,
    )

    /** One contribution of a rule's [value] under [name] to the given cell [targets]. */
    public class LeafContribution(
        public val targets: List<CellTarget>,
        public val name: String,
        public val value: EntryValue,
        public val plane: Plane = Plane.Written,
    )

    /** The kind of resolved scope a rule matched. */
    private sealed interface Match {
        /**
         * Since Match is sealed, a when over it is exhaustive without an else branch. As data
         * classes, two matches that wrap equal scopes compare equal.
         */
        data class Root(val root: ResolvedRoot) : Match
        data class Extension(val extension: ResolvedExtension) : Match
        data class Trait(val trait: ResolvedTrait) : Match
        data class Record(val record: ResolvedRecord) : Match
    }

    /**
     * A resolved defaults rule plus its per-field contributions, rank, fan-out,
     * ext-op activations, inherited-Poison edges and applied marks.
     */
    public class ResolvedRule(
        public val sourceRule: NamedBlock,
        public val effective: EffectiveDefaultsEntry,
        public val fanOut: List<ExtensibleScope>,
        public val rank: Int,
        public val keyLabel: String,
        public val contributions: List<LeafContribution>,
        public val extActivations: List<ExtActivation>,
        public val inheritedPoisons: List<InheritedPoison>,
        public val appliedMarks: List<AppliedMark> = emptyList(),
    )

    /** A value referenced from another defaults [layer] through the record [scope]. */
    private class ValueReference(
        val scope: ResolvedRecord,
        val layer: DefaultsEnvironment,
    )

    /** State kept while walking one rule body. */
    private class WalkContext(
        val doc: String,
        val ruleKey: ScopeKey,
        val bodyEval: BodyEvaluator,
        val errors: MutableList<EvalError>,
        val contributions: MutableList<LeafContribution>,
        val activations: MutableList<ExtActivation>,
        val inheritedPoisons: MutableList<InheritedPoison>,
        val appliedMarks: MutableList<AppliedMark> = ArrayList(),
    ) {
        /**
         * Starts null and is the only var here. The error, contribution, activation and poison
         * lists are held by reference, so anything appended through this context reaches the
         * caller's lists. Only appliedMarks gets a fresh list per context when none is passed.
         */
        var silent: WalkContext? = null
    }
}
