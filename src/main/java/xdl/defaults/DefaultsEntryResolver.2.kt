package xdl.defaults

import xdl.data.ast.QualifiedName
import xdl.eval.DefaultsEnvironment
import xdl.eval.EvalError
import xdl.eval.ExtensibleScope
import xdl.eval.QName
import xdl.eval.ResolvedExtension
import xdl.eval.ResolvedRecord
import xdl.eval.ResolvedRoot
import xdl.eval.ResolvedTrait
import xdl.eval.SchemaRegistry
import xdl.eval.ScopeKey
import xdl.eval.TraitMembers
import xdl.eval.getDeclaredProperties
import xdl.eval.renderScopeLabel

internal class DefaultsEntryResolver(private val registry: SchemaRegistry) {
    companion object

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
        is Match.Root -> m.t.qname.toString()
        is Match.Ext -> m.e.qname.toString()
        is Match.Rec -> m.r.qname.toString()
        is Match.Trt -> m.t.qname.toString()
    }

    /**
     * A trait head covers every scope that has the trait, while a concrete head covers only
     * itself.
     */
    private fun headResolutionFor(match: Match): HeadResolution = when (match) {
        is Match.Root -> scopeHeadResolution(match.t)
        is Match.Ext -> scopeHeadResolution(match.e)
        is Match.Rec -> scopeHeadResolution(match.r)
        is Match.Trt -> HeadResolution(
            scopes = registry.scopesWithTrait(match.t),
            effectiveExtendableProperties = match.t.properties,
            groupKey = ScopeKey.Trait(TraitMembers.of(match.t.qname)),
            headShape = 3,
            headLabel = "trait '${match.t.qname.last}'",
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
            scopes = listOf(scope),
            effectiveExtendableProperties = scope.rootProperties,
            groupKey = ScopeKey.Root(scope.blockName),
            headShape = 0,
            headLabel = "root '${scope.blockName}'",
            baseLayerOverride = inheritedLayer,
        )
        is ResolvedExtension -> HeadResolution(
            scopes = listOf(scope),
            effectiveExtendableProperties = scope.rootProperties,
            groupKey = ScopeKey.Extension(scope.blockName),
            headShape = 1,
            headLabel = "extension '${scope.blockName}'",
            baseLayerOverride = inheritedLayer,
        )
        is ResolvedRecord -> HeadResolution(
            scopes = listOf(scope),
            effectiveExtendableProperties = scope.getDeclaredProperties(),
            groupKey = ScopeKey.Record(scope.qname),
            headShape = 1,
            headLabel = "record '${scope.qname.last}'",
            baseLayerOverride = inheritedLayer,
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
            scopes = scopes.toList(),
            effectiveExtendableProperties = traits.flatMap { it.properties },
            groupKey = key,
            headShape = 2,
            headLabel = renderScopeLabel(key),
        )
    }
}
