package xdl.defaults

import xdl.data.ast.ConfigFile
import xdl.data.ast.IdentifierValue
import xdl.data.ast.ListValue
import xdl.data.ast.MapValue
import xdl.data.ast.NamedBlock
import xdl.data.ast.StringValue
import xdl.eval.DefaultsEnvironment
import xdl.eval.DefaultsInput
import xdl.eval.DefaultsRuleResolver
import xdl.eval.EffectiveDefaultsEntry
import xdl.eval.PresetResolver
import xdl.eval.ResolvedRoot
import xdl.eval.SchemaRegistry
import xdl.eval.noPresets

/**
 * Entry points that extract defaults contributions from config files and compose them
 * into a [DefaultsResolution].
 */
public object DefaultsComposer {
    /**
     * Resolves a single rule's defaults effect through [registry]'s schemas, on demand.
     */
    public val ruleResolver: DefaultsRuleResolver =
        DefaultsRuleResolver { registry, rule ->
            DefaultsEntryResolver(registry).resolveRuleList("config", listOf(rule)).entries.firstOrNull()?.effective
        }

    /**
     * Composes [contributions] into one environment at [layers] and [authority], resolves
     * the named rule presets they declare, and returns the environment together with each
     * rule's effective entry and the preset table.
     */
    internal fun buildEnvironment(
        contributions: List<Contribution>,
        layers: Layers,
        authority: AuthorityOrder,
        registry: SchemaRegistry,
    ): EnvironmentResult {
        // The engine gets a resolver built from every contribution's preset names, so a defaults
        // rule that invokes a declared preset is reported with a reason.
        val composed = DefaultsEngine(registry, layers, authority, ambientRulePresets(contributions)).run(contributions)
        // Presets are composed separately from the rules, under the same layers and authority.
        val presetResult = PresetComposer.compose(contributions, layers, authority, registry)
        // Rules are keyed by identity, so the merged map is an identity map as well.
        val effectiveByRule =
            if (presetResult.effectiveByRule.isEmpty()) {
                // Without preset entries the engine's map is reused as is, with no copy.
                composed.effectiveByRule
            } else {
                // Presized to the sum of both maps; the count ends lower only if the same rule
                // instance appears in both.
                identityMapOf<NamedBlock, EffectiveDefaultsEntry>(
                    composed.effectiveByRule.size + presetResult.effectiveByRule.size,
                ).apply {
                    putAll(composed.effectiveByRule)
                    // Preset entries go in last, so they win for any rule instance present in both
                    // maps.
                    putAll(presetResult.effectiveByRule)
                }
            }
        return EnvironmentResult(
            composed.environment.withExtraDiagnostics(presetResult.errors, presetResult.warnings),
            effectiveByRule,
            presetResult.table,
        )
    }

    /**
     * Composes contributions and produces the consume-ready [DefaultsResolution]:
     * the environment, the preset table, and a [DefaultsRuleResolver] that reads each
     * composed rule's effect from the composition and resolves any other rule on demand.
     */
    public fun resolve(
        contributions: List<Contribution>,
        layers: Layers,
        authority: AuthorityOrder,
        registry: SchemaRegistry,
    ): DefaultsResolution {
        // With nothing to compose, every rule is resolved on demand through the shared resolver.
        if (contributions.isEmpty()) {
            return DefaultsResolution(DefaultsEnvironment.EMPTY, ruleResolver, layers = layers, authority = authority)
        }
        val result = buildEnvironment(contributions, layers, authority, registry)
        // The lookup is by identity, so a structurally equal copy of a composed rule still falls
        // through to on-demand resolution.
        val resolver =
            DefaultsRuleResolver { reg, rule ->
                result.effectiveByRule[rule]
                    ?: ruleResolver.resolve(reg, rule) // a rule compose never saw, resolved on demand
            }
        return DefaultsResolution(result.environment, resolver, result.presets, layers, authority)
    }

    /**
     * Resolves all [inputs] and [presetInputs] as one layer: [layer] names both the layer
     * and the contributor, and no cross-layer authority applies.
     */
    public fun resolve(
        registry: SchemaRegistry,
        inputs: List<DefaultsInput>,
        layer: String,
        presetInputs: List<PresetInput> = emptyList(),
    ): DefaultsResolution =
        resolve(
            contributionsOf(inputs, LayerId(layer), ContributorId(layer), presetInputs),
            Layers.single(LayerId(layer)),
            AuthorityOrder.NONE,
            registry,
        )

    /**
     * Extracts the defaults rules and rule presets of a parsed [file] and turns them into
     * contributions at [layer] and [contributor].
     */
    public fun contributionsFor(
        documentName: String,
        file: ConfigFile,
        registry: SchemaRegistry,
        layer: LayerId,
        contributor: ContributorId,
        host: ResolvedRoot? = null,
    ): List<Contribution> =
        contributionsOf(
            extract(documentName, file, registry, host),
            layer,
            contributor,
            extractPresets(documentName, file, registry, host),
        )

    /**
     * Each preset input becomes its own contribution with no rules, carrying only its preset
     * entries.
     */
    private fun contributionsOf(
        inputs: List<DefaultsInput>,
        layer: LayerId,
        contributor: ContributorId,
        presetInputs: List<PresetInput> = emptyList(),
    ): List<Contribution> =
        inputs.map { Contribution(layer, contributor, it.documentName, it.rules) } +
            presetInputs.map { Contribution(layer, contributor, it.documentName, emptyList(), it.entries) }

    /**
     * Extracts one [DefaultsInput] per body of a parsed [file] whose defaults rule property
     * holds a list with at least one named rule.
     */
    public fun extract(
        documentName: String,
        file: ConfigFile,
        registry: SchemaRegistry,
        host: ResolvedRoot? = null,
    ): List<DefaultsInput> =
        file.bodies.mapNotNull { body ->
            val prop = registry.defaultRuleProperty(body, host) ?: return@mapNotNull null
            // A body whose rule property is not a list contributes nothing.
            val rules = (prop.value as? ListValue)?.elements ?: return@mapNotNull null
            // List elements that are not named rules are dropped.
            val named = rules.filterIsInstance<NamedBlock>()
            // A body with no named rules yields no input rather than an empty one.
            if (named.isEmpty()) null else DefaultsInput(documentName, named)
        }

    /**
     * Extracts one [PresetInput] per body of a parsed [file] whose preset rule property
     * holds a map with at least one named rule preset.
     */
    public fun extractPresets(
        documentName: String,
        file: ConfigFile,
        registry: SchemaRegistry,
        host: ResolvedRoot? = null,
    ): List<PresetInput> =
        file.bodies.mapNotNull { body ->
            val prop = registry.presetRuleProperty(body, host) ?: return@mapNotNull null
            // A preset property that is not a map contributes nothing, as does a map entry whose
            // value is not a named rule.
            val map = prop.value as? MapValue ?: return@mapNotNull null
            // A preset entry's key (an identifier or a string) is its name.
            val entries = map.entries.mapNotNull { entry ->
                val rule = entry.value as? NamedBlock ?: return@mapNotNull null
                // The doc comment is optional; without one the preset's doc is null.
                val doc = entry.docComment?.text
                // Keys other than identifiers or strings drop the entry.
                when (val key = entry.key) {
                    is IdentifierValue -> NamedRule(key.name, key.loc, key.endLoc, rule, doc)
                    is StringValue -> NamedRule(key.value, key.loc, key.endLoc, rule, doc)
                    else -> null
                }
            }
            if (entries.isEmpty()) null else PresetInput(documentName, entries)
        }
}

/**
 * A preset resolver for defaults rules: every preset the [contributions] declare is
 * reported unavailable with a reason, since presets can only be referenced from other
 * presets; everything else falls through to [noPresets].
 */
public fun ambientRulePresets(contributions: List<Contribution>): PresetResolver {
    // Names are gathered across all layers and contributors into a set for lookup.
    val names = contributions.flatMapTo(HashSet()) { it.presetRules.map(NamedRule::name) }
    // With no declared presets, the shared noPresets resolver is returned unchanged.
    if (names.isEmpty()) return noPresets
    return object : PresetResolver by noPresets {
        override fun unavailableReason(name: String): String? =
            if (name in names) {
                "preset '$name' cannot be invoked in a defaults rule; " +
                    "presets can only be referenced from other presets"
            } else {
                null
            }
    }
}
