package xdl.defaults

import xdl.data.ast.NamedBlock
import xdl.data.ast.QualifiedName
import xdl.eval.BodyEvaluator
import xdl.eval.EvalError
import xdl.eval.Evaluator
import xdl.eval.PresetResolution
import xdl.eval.PresetResolver
import xdl.eval.QName
import xdl.eval.SchemaRegistry
import xdl.eval.isQuotationOnly
import xdl.eval.noPresets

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
        bodyEval.takeErrors().forEach { errors += it.copy(doc = doc) }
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
        registry.findExtensionsByBlockName(name).forEach { add(Match.Ext(it)) }
        registry.extensionsWithSimpleName(name).forEach { add(Match.Ext(it)) }
        registry.ruleHeadTraitsWithSimpleName(name).forEach { add(Match.Trt(it)) }
        registry.recordsWithSimpleName(name).forEach { add(Match.Rec(it)) }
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
        } else if (match is Match.Trt && match.t.isQuotationOnly()) {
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
            ?: registry.resolveExtensionByQName(qname)?.let(Match::Ext)
            ?: registry.resolveRecord(qname)?.let(Match::Rec)
            ?: registry.resolveTrait(qname)?.let(Match::Trt)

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
}
