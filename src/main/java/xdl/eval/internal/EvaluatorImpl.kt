/*
 * Turns a parsed config into an effective definition by walking the schema. evaluateSelecting
 * picks the root, directly or through a top-level preset; evalScope handles a scope's written
 * properties, extension activations and unwritten properties; evalValue dispatches on the expected
 * type. Lists and maps become descriptors that fold() stacks over the defaults cell's descriptors,
 * with the config's on top. Helpers record into one shared error list and return null after
 * recording, so callers just drop the value. A Ctx carries the activation path and environment
 * down the walk, and the path decides which defaults cells reach a property.
 */
package xdl.eval.internal

import xdl.data.ast.AnonymousBlock
import xdl.data.ast.BoolValue
import xdl.data.ast.ConfigFile
import xdl.data.ast.DataNode
import xdl.data.ast.FloatValue
import xdl.data.ast.IdentifierValue
import xdl.data.ast.IntValue
import xdl.data.ast.ListValue
import xdl.data.ast.MapValue
import xdl.data.ast.NamedBlock
import xdl.data.ast.PropertyAssignment
import xdl.data.ast.StringValue
import xdl.data.ast.SymbolValue
import xdl.data.ast.Value
import xdl.data.ast.headText
import xdl.eval.ActivationPath
import xdl.eval.BodyEvaluator
import xdl.eval.CompositionOrigin
import xdl.eval.ContainerOrigin
import xdl.eval.ContainerPoison
import xdl.eval.DefaultsCell
import xdl.eval.DefaultsEnvironment
import xdl.eval.DiagnosticData
import xdl.eval.DefaultsRuleResolver
import xdl.eval.DidYouMean
import xdl.eval.EffectiveAssociation
import xdl.eval.EffectiveComposedList
import xdl.eval.EffectiveComposedMap
import xdl.eval.EffectiveComposition
import xdl.eval.EffectiveDefinition
import xdl.eval.EffectiveExtension
import xdl.eval.EffectiveList
import xdl.eval.EffectiveMap
import xdl.eval.EffectiveMapEntry
import xdl.eval.EffectivePoison
import xdl.eval.EffectivePrimitive
import xdl.eval.EffectiveProperty
import xdl.eval.EffectiveRecord
import xdl.eval.EffectiveSequence
import xdl.eval.EffectiveValue
import xdl.eval.EvalError
import xdl.eval.EvaluationResult
import xdl.eval.ExtensibleScope
import xdl.eval.ListComposedCell
import xdl.eval.ListDescriptor
import xdl.eval.MapComposedCell
import xdl.eval.MapDescriptor
import xdl.eval.MapValueContribution
import xdl.eval.PoisonedCell
import xdl.eval.PresetResolution
import xdl.eval.PresetResolver
import xdl.eval.PrimitiveKind
import xdl.eval.PrimitiveValue
import xdl.eval.Provenance
import xdl.eval.RecordLeafContribution
import xdl.eval.RecordPresenceCell
import xdl.eval.ResolvedBoolLiteral
import xdl.eval.ResolvedDefault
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
import xdl.eval.ResolvedType
import xdl.eval.ResolvedUnion
import xdl.eval.SchemaRegistry
import xdl.eval.ScopeKey
import xdl.eval.SeedOp
import xdl.eval.Step
import xdl.eval.UnionCell
import xdl.eval.buildListValue
import xdl.eval.buildMapValue
import xdl.eval.containerReaches
import xdl.eval.indexOrderReaches
import xdl.eval.getDeclaredProperties
import xdl.eval.getScopeLabel
import xdl.eval.kindLabel
import xdl.eval.noPresets
import xdl.eval.recordBranchNamed
import xdl.eval.renderPrimitiveLiteral
import xdl.eval.renderTypeName
import xdl.eval.underlying
import xdl.eval.valueKey
import xdl.schema.ast.ComparisonOp
import xdl.schema.ast.ComparisonPredicate
import xdl.schema.ast.MatchesPredicate
import xdl.schema.ast.Predicate
import xdl.schema.ast.PredicateSubject
import xdl.schema.ast.RangeMembershipPredicate
import xdl.schema.ast.SetMembershipPredicate

/** The name of the configuration document. */
public const val CONFIG_DOCUMENT_NAME: String = "config"

/** A [DefaultsRuleResolver] that never resolves a rule. */
internal val DefaultDefaultsRuleResolver: DefaultsRuleResolver =
    DefaultsRuleResolver { _, _ -> null }

/** Operation names of a list construction. */
internal val LIST_OPS: Set<String> = linkedSetOf("seed", "prepend", "append", "remove", "reset", "restrict")

/** Operation names of a map construction. */
internal val MAP_OPS: Set<String> = linkedSetOf("seed", "put", "sort", "remove", "reset", "restrict")

internal const val LINEAR_SCAN_MAX = 16

/**
 * CHAIN_STEP, CHAIN_SCOPE and CHAIN_CURSORS are offsets 0 to 2 within a group of CHAIN_STRIDE
 * slots, so adding an offset needs a larger stride.
 */
private const val CHAIN_STRIDE = 3
private const val CHAIN_STEP = 0
private const val CHAIN_SCOPE = 1
private const val CHAIN_CURSORS = 2

/** Seed operation names. */
internal val SEED_OPS: Set<String> = setOf("seed", "reset", "restrict")

private const val CHAIN_INITIAL = 12

/** The parts of a decomposed list-construction entry. */
private class ParsedListOps(
    val seed: SeedOp?,
    val seedElements: List<EffectiveValue>,
    val prepend: List<EffectiveValue>,
    val append: List<EffectiveValue>,
    val remove: List<EffectiveValue>,
)

/** The parts of a decomposed map-construction entry. */
private class ParsedMapOps(
    val seed: SeedOp?,
    val seedEntries: List<Pair<EffectiveValue, MapValueContribution>>,
    val put: List<Pair<EffectiveValue, MapValueContribution>>,
    val removeKeys: List<EffectiveValue>,
    val sortKeys: List<EffectiveValue>,
)

/**
 * Evaluates a config against the registry: the top-level block names a root; every declared
 * property takes the value the config writes, else a defaults cell reaching its activation path,
 * else its schema default, else it is omitted when optional and missing otherwise. Extensions
 * are activated by their block name, presets by their name. Lists and maps written as literals or
 * as operation blocks fold with the defaults cells below them. Errors are recorded under
 * [CONFIG_DOCUMENT_NAME]; callers relabel them.
 */
internal class EvaluatorImpl(
    private val registry: SchemaRegistry,
    private val configFile: ConfigFile,
    private val defaults: DefaultsEnvironment,
    defaultsRuleResolver: DefaultsRuleResolver? = null,
    private val presetResolver: PresetResolver = noPresets,
) : BodyEvaluator {
    /**
     * With the fallback, every rule resolves to null: a `default`-typed property then reports a
     * type mismatch, and rules in `[default]` lists and `[K: default]` maps are dropped.
     */
    private val ruleResolver = defaultsRuleResolver ?: DefaultDefaultsRuleResolver
    /**
     * Shared by every helper through error(). evaluateSelecting builds a definition only when this
     * list is still empty after the root scope is evaluated, and takeErrors drains it.
     */
    private val errors = ArrayList<EvalError>()

    /** Where a value is evaluated: its activation path (null outside a config) and environment. */
    private class Ctx(val path: ActivationPath?, val env: DefaultsEnvironment, val configDescriptors: Boolean = true)

    /**
     * Each call ends by draining the error list, so one evaluator can be asked again without
     * errors carrying over.
     */
    fun evaluate(): EvaluationResult = evaluateSelecting(null)

    fun evaluate(only: Set<String>): EvaluationResult = evaluateSelecting(only)

    /**
     * A null path and the empty environment mean no defaults cell reaches the value, and Ctx.child
     * and Ctx.element leave the context unchanged. Errors stay in the list until takeErrors is
     * called.
     */
    override fun evaluateStandalone(value: Value, expected: ResolvedType): EffectiveValue? =
        evalValue(value, expected, "value", Ctx(null, DefaultsEnvironment.EMPTY, configDescriptors = false))

    /**
     * Copies, then clears: a second call returns only errors recorded since the first.
     */
    override fun takeErrors(): List<EvalError> = errors.toList().also { errors.clear() }

    /**
     * Builds the descriptor only; it is not folded with any defaults cell.
     */
    override fun extractListDescriptor(value: Value, expected: ResolvedList): ListDescriptor? =
        listDescriptor(value, expected, "value", Ctx(null, DefaultsEnvironment.EMPTY, configDescriptors = false))

    override fun extractMapDescriptor(value: Value, expected: ResolvedMap): MapDescriptor? =
        mapDescriptor(value, expected, "value", Ctx(null, DefaultsEnvironment.EMPTY, configDescriptors = false))

    /** Evaluates the config's one top-level block; [only] keeps just the named top-level properties and extensions. */
    private fun evaluateSelecting(only: Set<String>?): EvaluationResult {
        // Only the first body is evaluated. Each further body adds an error, but evaluation still
        // goes on.
        val body = configFile.bodies.firstOrNull()
        if (body == null) {
            // The example name is the registry's first known block name, or the word "name" when
            // the registry knows none.
            error(configFile.loc, configFile.endLoc, "the config holds no block; expected a root block such as '${registry.knownBlockNames().firstOrNull() ?: "name"} { … }'")
            return EvaluationResult(null, takeErrors())
        }
        configFile.bodies.drop(1).forEach { error(it.loc, it.head.last().endLoc, "a config holds one top-level block; '${headText(it.head)}' is another") }
        // soleName is null for a head that is not a single name. The text then comes from the
        // whole head, and no root or preset lookup is tried.
        val head = body.soleName
        val text = head?.text ?: headText(body.head)
        var env = defaults
        var root = head?.let { registry.rootAtTopLevel(it.text) }
        // A preset is consulted only when no root has this name and the name is unqualified, so a
        // root always shadows a top-level preset of the same name.
        if (root == null && head != null && !head.isQualified) {
            when (val preset = presetResolver.resolveTopLevel(text)) {
                is PresetResolution.Found -> {
                    root = preset.target as ResolvedRoot
                    // The preset's environment replaces the defaults for the whole evaluation,
                    // since every nested Ctx is built from env.
                    env = preset.environment
                }
                is PresetResolution.Poisoned -> error(head, "preset '$text' is poisoned: ${preset.detail}")
                is PresetResolution.WrongKind -> error(head, "preset '$text' targets ${preset.kindLabel} '${preset.scopeName}' — not usable as a top-level block")
                null -> {}
            }
        }
        if (root == null) {
            // With two or more roots sharing the block name, the config has to qualify it. For
            // example, two packages each declaring `app` make a bare `app` ambiguous.
            val shared = head?.let { registry.rootsAtTopLevel(it.parts.map { p -> p.name }) }.orEmpty()
            when {
                shared.size > 1 -> error(body.loc, body.head.last().endLoc, "block name '$text' is declared by ${oxfordList(shared.map { "'${it.qname}'" })}; write it with its package")
                // The unknown-block message is added only when nothing has been recorded yet. A
                // poisoned or wrong-kind preset error, or an extra top-level block, therefore
                // suppresses it.
                errors.isEmpty() -> error(body.loc, body.head.last().endLoc, "unknown root block '$text'" +
                    (DidYouMean.formatSuffix(DidYouMean.suggestNames(text, registry.knownBlockNames() + presetResolver.topLevelNames())) ?: ""))
            }
            return EvaluationResult(null, takeErrors())
        }
        // The root's own path starts the walk, so defaults cells are matched from the root down.
        val record = evalScope(root, body.properties, Ctx(ActivationPath.of(root), env), body.loc, body.endLoc, only)
        val found = takeErrors()
        // Errors are returned in every case, but the definition is withheld if there is even one.
        return EvaluationResult(if (found.isEmpty()) EffectiveDefinition(root.blockName, root, record) else null, found)
    }

    // ── Scopes ────────────────────────────────────────────────────────

    private fun evalScope(
        scope: ExtensibleScope,
        assignments: List<PropertyAssignment>,
        ctx: Ctx,
        loc: Int,
        endLoc: Int,
        only: Set<String>? = null,
    ): EffectiveRecord {
        // Includes trait properties; their order also fixes the order of the resulting properties,
        // whatever order the config writes them in.
        val declared = getDeclaredProperties(scope)
        val byName = declared.associateBy { it.name }
        val written = HashMap<String, PropertyAssignment>()
        val extensions = ArrayList<EffectiveExtension>()
        for (pa in assignments) {
            val name = pa.name.name
            if (only != null && name !in only) continue
            // One namespace covers both properties and extension block names. The first write is
            // kept; each later write of the same name is reported and skipped.
            if (written.containsKey(name) || extensions.any { it.blockName == name }) {
                error(pa.name, "property '$name' is written more than once")
            } else if (name in byName) {
                written[name] = pa
            } else {
                // A name that is not declared is tried as an extension or preset activation, which
                // also reports the unknown-name error.
                activate(scope, pa, ctx)?.let(extensions::add)
            }
        }
        // Extensions that defaults activate and the config leaves unwritten.
        if (ctx.path != null) {
            for (ext in registry.extensionsFor(scope)) {
                // Extensions the config activated itself are skipped here, so the config's body
                // wins over a defaults activation of the same block.
                if (only != null && ext.blockName !in only || extensions.any { it.blockName == ext.blockName }) continue
                val path = ctx.path + Step(ext.blockName, ext)
                val origins = ctx.env.activationOriginsReaching(path)
                if (origins.isEmpty()) continue
                // Evaluated with no assignments, its contents come only from cells reaching the
                // extension's path and from schema defaults. It gets a zero-width span at the
                // scope's start.
                val record = evalScope(ext, emptyList(), Ctx(path, ctx.env), loc, loc)
                extensions += EffectiveExtension(ext.blockName, record, loc, loc, origins)
            }
        }
        // Cells keyed by property name for this path; empty without a path.
        val cells = ctx.path?.let { ctx.env.cellsReaching(it) }.orEmpty()
        val properties = declared.mapNotNull { p ->
            if (only != null && p.name !in only) return@mapNotNull null
            val pa = written[p.name]
            if (pa != null) {
                // The cell is passed along so a written list or map folds over the defaults
                // beneath it. A null value means an error was recorded, and the property is left
                // out.
                val value = evalValue(pa.value, p.type, p.name, ctx.child(p.name, p.type), cells[p.name])
                value?.let { EffectiveProperty(p.name, p.type, it, valueProvenance(it, null), pa.name.loc, pa.name.endLoc) }
            } else {
                unwritten(p, cells[p.name], ctx, scope, loc, endLoc)
            }
        }
        // The cast holds because ResolvedRoot, ResolvedRecord and ResolvedExtension all implement
        // ResolvedType. -1 marks a record not read out of a defaults rule.
        return EffectiveRecord(properties, extensions, scope as ResolvedType, ruleIndex = -1, ruleEntryIndex = -1, loc = loc, endLoc = endLoc)
    }

    /** A name that is no declared property: an extension block, a preset activation, or unknown. */
    private fun activate(scope: ExtensibleScope, pa: PropertyAssignment, ctx: Ctx): EffectiveExtension? {
        val name = pa.name.name
        var env = ctx.env
        // A name used as an extension block anywhere takes this branch. Presets with that name are
        // then never consulted, and an extension not applicable to this scope gives the
        // unknown-property error.
        val ext: ResolvedExtension = if (registry.findExtensionsByBlockName(name).isNotEmpty()) {
            registry.extensionsFor(scope).firstOrNull { it.blockName == name } ?: run {
                error(pa.name, registry.unknownPropertyMessage(name, scope as ResolvedType))
                return null
            }
        } else when (val preset = presetResolver.resolveActivation(name, ctx.env)) {
            is PresetResolution.Found -> {
                // An activated preset's environment governs the extension body and everything
                // nested in it.
                env = preset.environment
                preset.target as ResolvedExtension
            }
            is PresetResolution.Poisoned -> return null.also { error(pa.name, "preset '$name' is poisoned: ${preset.detail}") }
            is PresetResolution.WrongKind -> return null.also {
                error(pa.name, "preset '$name' targets ${preset.kindLabel} '${preset.scopeName}' — not usable as an extension activation")
            }
            null -> {
                // A reason from the resolver replaces the generic unknown-name error.
                val reason = presetResolver.unavailableReason(name)
                if (reason != null) return null.also { error(pa.name, reason) }
                val suggestions = registry.unknownPropertySuggestions(name, scope as ResolvedType, presetResolver.activationNames())
                // Built directly instead of through error(), so that it carries the did-you-mean
                // code and the suggestion data when there are suggestions.
                errors += EvalError(
                    pa.name.loc, CONFIG_DOCUMENT_NAME, registry.unknownPropertyMessage(name, scope, presetResolver.activationNames()), pa.name.endLoc,
                    if (suggestions.isNotEmpty()) "C-DID-YOU-MEAN" else null,
                    if (suggestions.isNotEmpty()) DiagnosticData.Suggestions(suggestions) else null,
                )
                return null
            }
        }
        // Checked for preset targets too, so a preset cannot activate an extension where the
        // extension itself would not apply.
        registry.extensionApplicabilityError(ext, scope)?.let { return null.also { _ -> error(pa.name, "extension '${ext.qname.last}' $it") } }
        val block = pa.value as? AnonymousBlock ?: return null.also { error(pa.value, "extension '$name' must be activated with a '{ ... }' block") }
        // Null outside a config, which keeps the nested evaluation free of defaults cells.
        val path = ctx.path?.plus(Step(ext.blockName, ext))
        val record = evalScope(ext, block.properties, Ctx(path, env, ctx.configDescriptors), block.loc, block.endLoc)
        return EffectiveExtension(ext.blockName, record, pa.name.loc, pa.name.endLoc, path?.let { env.activationOriginsReaching(it) }.orEmpty())
    }

    /** The value of a declared property the config leaves unwritten, or null when it is omitted. */
    private fun unwritten(p: ResolvedProperty, cell: DefaultsCell?, ctx: Ctx, scope: ExtensibleScope, loc: Int, endLoc: Int): EffectiveProperty? {
        val inner = ctx.child(p.name, p.type)
        // The span is zero-width at the scope's start, since the property has no written name to
        // point at.
        fun property(value: EffectiveValue, provenance: Provenance) = EffectiveProperty(p.name, p.type, value, provenance, loc, loc)
        // Order of precedence: a defaults cell, then the schema default, then omission or a
        // missing-property error. A cell case that yields no value falls through to the schema
        // default. This happens with a presence cell on a non-record property, a union cell with
        // neither scalar nor record branch, or a composition that returns null.
        when (cell) {
            is ResolvedDefault -> return property(cell.value, provenance(cell.source, cell.documentName, cell.loc, cell.endLoc, cell.layer, cell.preset))
            is PoisonedCell -> return property(EffectivePoison(cell.contributors, cell.detail, p.type, loc, endLoc), Provenance.Composed)
            is RecordPresenceCell -> (p.type as? ResolvedRecord)?.let {
                // The record is evaluated with no assignments, so its contents come from cells
                // reaching the child path.
                return property(evalScope(it, emptyList(), inner, loc, loc), provenance(cell.source, cell.documentName, cell.loc, cell.endLoc, cell.layer, cell.preset))
            }
            is UnionCell -> {
                // The child context is built with the branch type, so a record branch gets a path
                // step that the union-typed property itself would not add.
                val value = cell.scalarValue ?: (cell.branch as? ResolvedRecord)?.let { evalScope(it, emptyList(), ctx.child(p.name, it), loc, loc) }
                if (value != null) return property(value, provenance(cell.source, cell.documentName, cell.loc, cell.endLoc, cell.layer, cell.preset))
            }
            is ListComposedCell, is MapComposedCell -> composed(null, p.type, p.name, inner, cell, loc, endLoc)?.let {
                // A cell with exactly one origin attributes a non-composed value to that origin;
                // otherwise valueProvenance decides.
                val origins = (cell as? ListComposedCell)?.origins ?: (cell as MapComposedCell).origins
                return property(it, valueProvenance(it, origins.singleOrNull()))
            }
            null -> {}
        }
        // The literal is rebuilt as a config value and checked like one, so refinements apply to
        // schema defaults. If it fails, its error is recorded and the required check below still
        // runs.
        p.default?.let { literal -> evalValue(literalValue(literal, loc), p.type, p.name, inner)?.let { return property(it, Provenance.SchemaDefault) } }
        // An optional property with no value is simply omitted; null is returned either way.
        if (!p.optional) error(loc, endLoc, "missing required property '${p.name}' in ${getScopeLabel(scope)}")
        return null
    }

    /**
     * A cell contributed by a preset is attributed to that preset; any other is a user default.
     */
    private fun provenance(source: ScopeKey, documentName: String, loc: Int, endLoc: Int, layer: String, preset: String?): Provenance =
        if (preset != null) Provenance.Preset(preset, source, documentName, loc, endLoc, layer)
        else Provenance.UserDefault(source, documentName, loc, endLoc, layer)

    /**
     * A composition, or its poison, is composed; any other value takes the provenance of its one
     * origin: the config when [lone] is null, else that defaults origin.
     */
    private fun valueProvenance(value: EffectiveValue, lone: ContainerOrigin?): Provenance = when {
        // A composition or a poison can mix several levels, so it has no single source.
        value is EffectiveComposition || value is EffectivePoison -> Provenance.Composed
        lone == null -> Provenance.Config
        else -> provenance(lone.scope, lone.documentName, lone.loc, lone.endLoc, lone.layer, lone.preset)
    }

    /** The context of a list element or map value: a record there is reached at its own scope. */
    private fun Ctx.element(type: ResolvedType): Ctx =
        if (path != null && type is ResolvedRecord) Ctx(ActivationPath.of(type), env, configDescriptors) else this

    /** The context of the value of property [name]: a record-typed property is a step of the path. */
    private fun Ctx.child(name: String, type: ResolvedType): Ctx =
        if (path != null && type is ResolvedRecord) Ctx(path + Step(name, type), env, configDescriptors) else this

    // ── Values ────────────────────────────────────────────────────────

    /** [value] checked against [type]; null after an error. [cell] is the defaults cell of the property. */
    private fun evalValue(value: Value, type: ResolvedType, name: String, ctx: Ctx, cell: DefaultsCell? = null): EffectiveValue? = when (type) {
        is ResolvedPrimitive -> primitive(value, type.kind)?.let { EffectivePrimitive(it, type, value.loc, value.endLoc) }
            ?: mismatch(value, name, type)
        is ResolvedRefinement -> evalValue(value, type.base, name, ctx)?.let { base ->
            val problem = refinementProblem(type, base)
            // On success a primitive is retyped to the refinement, so later checks and readers see
            // the alias. Other values keep the base's type.
            if (problem != null) null.also { error(value, "value of '$name' violates '${type.aliasName.last}': $problem") }
            else if (base is EffectivePrimitive) base.copy(type = type) else base
        }
        is ResolvedUnion -> evalUnion(value, type, name, ctx)
        is ResolvedRecord -> evalRecord(value, type, name, ctx)
        is ResolvedList, is ResolvedMap -> composed(value, type, name, ctx, cell, value.loc, value.endLoc)
        // Only a named block can be a rule; a resolver returning null is reported as a mismatch.
        ResolvedDefaultRule -> (value as? NamedBlock)?.let { ruleResolver.resolve(registry, it) } ?: mismatch(value, name, type)
        is ResolvedRoot, is ResolvedExtension -> mismatch(value, name, type)
    }

    /**
     * The one coercion allowed is int to float. For example, `3` for a Float property becomes
     * Float(3.0), while `3.0` for an Int property gives null and so a mismatch.
     */
    private fun primitive(value: Value, kind: PrimitiveKind): PrimitiveValue? {
        val v = value.toPrimitiveValueOrNull() ?: return null
        return when {
            value.primitiveKindOrNull == kind -> v
            kind == PrimitiveKind.Float && v is PrimitiveValue.Int -> PrimitiveValue.Float(v.v.toDouble())
            else -> null
        }
    }

    /**
     * Returns Nothing? so any nullable-returning branch can end with it after recording the error.
     */
    private fun mismatch(value: Value, name: String, type: ResolvedType): Nothing? {
        error(value, "'$name' expects ${renderTypeName(type)}, got ${describe(value)}")
        return null
    }

    /**
     * Every value kind not listed is a primitive, described by its kind name.
     */
    private fun describe(value: Value): String = when (value) {
        is NamedBlock -> "the block '${headText(value.head)}'"
        is AnonymousBlock -> "a block"
        is ListValue -> "a list"
        is MapValue -> "a map"
        is IdentifierValue -> "the name '${value.name}'"
        else -> value.primitiveKindOrNull!!.name
    }

    /**
     * The context is already the property's child context, so an anonymous block is evaluated at
     * the record's step of the path.
     */
    private fun evalRecord(value: Value, type: ResolvedRecord, name: String, ctx: Ctx): EffectiveValue? = when (value) {
        is AnonymousBlock -> evalScope(type, value.properties, ctx, value.loc, value.endLoc)
        is NamedBlock -> {
            // `prop preset { … }`: the preset's values lie under what the block writes.
            val presetName = value.simpleName?.name
            // Only a single-name head is looked up as a preset; a qualified head gets null here
            // and reports a mismatch.
            when (val preset = presetName?.let { presetResolver.resolveValue(it, ctx.env) }) {
                is PresetResolution.Found -> if (preset.target === type) {
                    // The preset must target this very record, compared by identity. Its body is
                    // evaluated at the record's own path in the preset's environment, whatever the
                    // current path was.
                    evalScope(type, value.properties, Ctx(ActivationPath.of(type), preset.environment, ctx.configDescriptors), value.loc, value.endLoc)
                } else mismatch(value, name, type)
                is PresetResolution.Poisoned -> null.also { error(value.head.first(), "preset '$presetName' is poisoned: ${preset.detail}") }
                is PresetResolution.WrongKind -> null.also {
                    error(value.head.first(), "preset '$presetName' targets ${preset.kindLabel} '${preset.scopeName}' — not usable as a '${type.qname.last}' value")
                }
                null -> mismatch(value, name, type)
            }
        }
        else -> mismatch(value, name, type)
    }

    /** A union value takes the branch its scalar kind, its written branch name or its keys select. */
    private fun evalUnion(value: Value, type: ResolvedUnion, name: String, ctx: Ctx): EffectiveValue? {
        // Branch choice follows the value's syntax. A named block selects by branch name, an
        // anonymous block by its property names, and a list or map by the first branch of that
        // shape in declaration order. A scalar selects by exact kind, else an int selects a float
        // branch.
        val branches = type.branches
        val branch: ResolvedType? = when (value) {
            is NamedBlock -> value.soleName?.let { recordBranchNamed(type, it) }
                ?: return null.also { error(value.head.first(), "'${headText(value.head)}' is not a record branch of '${type.aliasName.last}'") }
            is AnonymousBlock -> {
                val keys = value.properties.map { it.name.name }.toSet()
                // The registry chooses the branch. On failure, the message tells apart two or more
                // branches accepting the keys (ambiguous) from none matching.
                registry.selectUniqueBestRecordBranch(type, keys) ?: return null.also {
                    val accepting = branches.filterIsInstance<ResolvedRecord>().filter { registry.recordBranchAcceptsKeys(keys, it) }
                    error(value, if (accepting.size >= 2) {
                        "ambiguous union record branch; properties {${keys.sorted().joinToString(", ")}} match branches " +
                            "[${accepting.joinToString(", ") { it.qname.last }}] — name the branch: '$name <Branch> { … }'"
                    } else {
                        "no record branch of union [${branches.joinToString(", ")}] structurally matches {${keys.sorted().joinToString(", ")}}"
                    })
                }
            }
            is ListValue -> branches.firstOrNull { underlying(it) is ResolvedList }
            is MapValue -> branches.firstOrNull { underlying(it) is ResolvedMap }
            else -> value.primitiveKindOrNull?.let { kind ->
                branches.firstOrNull { (underlying(it) as? ResolvedPrimitive)?.kind == kind }
                    ?: branches.firstOrNull { kind == PrimitiveKind.Int && (underlying(it) as? ResolvedPrimitive)?.kind == PrimitiveKind.Float }
            }
        }
        // For example, a string written for a union of Int and Bool branches.
        if (branch == null) return null.also { error(value, "value of '$name' (${describe(value)}) matches no branch of '${type.aliasName.last}'") }
        // A named block's branch is evaluated directly as a scope with its written properties, so
        // it is not looked up as a preset.
        val chosen = if (value is NamedBlock) evalScope(branch as ResolvedRecord, value.properties, ctx.child(name, branch), value.loc, value.endLoc)
        else evalValue(value, branch, name, ctx.child(name, branch))
        // A plain primitive is retyped to the chosen branch, recording which branch it took. For
        // example, `2` under a union with a Float branch becomes Float(2.0) typed as that branch.
        // A refined primitive keeps its refinement type.
        return if (chosen is EffectivePrimitive && chosen.type !is ResolvedRefinement) chosen.copy(type = branch) else chosen
    }

    /** Why [value] fails the refinement's predicate, or null when it holds. */
    private fun refinementProblem(type: ResolvedRefinement, value: EffectiveValue): String? {
        val predicate = type.predicate
        // Only length comparisons and length ranges measure a size: string length, list size, or
        // map key count. Other predicates test the primitive itself, and non-primitives get a null
        // subject.
        val subject: Any? = when {
            predicate is ComparisonPredicate && predicate.subject == PredicateSubject.Length ||
                predicate is RangeMembershipPredicate && predicate.subject == PredicateSubject.Length -> when (value) {
                is EffectivePrimitive -> (value.value as? PrimitiveValue.Str)?.v?.length?.toLong()
                is EffectiveSequence -> value.values.size.toLong()
                is EffectiveAssociation -> value.keys.size.toLong()
                else -> null
            }
            else -> (value as? EffectivePrimitive)?.value
        }
        // A subject that cannot be compared passes ordering and range tests, and a non-string
        // subject passes a pattern. Equality, inequality and set membership use sameLiteral.
        val holds = when (predicate) {
            is MatchesPredicate -> (subject as? PrimitiveValue.Str)?.v?.let { Regex(predicate.pattern.value).matches(it) } ?: true
            is SetMembershipPredicate -> predicate.values.any { sameLiteral(subject, it.toPrimitiveValue()) }
            is RangeMembershipPredicate -> compare(subject, predicate.lower.toPrimitiveValue())?.let { it >= 0 } != false &&
                compare(subject, predicate.upper.toPrimitiveValue())?.let { it <= 0 } != false
            is ComparisonPredicate -> {
                // Computed once for the ordering operators; null when either side is not numeric.
                val c = compare(subject, predicate.value.toPrimitiveValue())
                when (predicate.op) {
                    ComparisonOp.EQ -> sameLiteral(subject, predicate.value.toPrimitiveValue())
                    ComparisonOp.NEQ -> !sameLiteral(subject, predicate.value.toPrimitiveValue())
                    ComparisonOp.LT -> c == null || c < 0
                    ComparisonOp.LE -> c == null || c <= 0
                    ComparisonOp.GT -> c == null || c > 0
                    ComparisonOp.GE -> c == null || c >= 0
                }
            }
        }
        // A Long subject on a non-primitive value is a size and gets the "length" prefix. For
        // example, a four-element list under a `length <= 3` refinement yields "length 4 is not"
        // followed by the rendered predicate.
        return if (holds) null else "${if (subject is Long && value !is EffectivePrimitive) "length $subject" else renderSubject(subject)} is not ${renderPredicate(predicate)}"
    }

    /**
     * Primitive values render as literals; sizes and null use toString.
     */
    private fun renderSubject(subject: Any?): String = (subject as? PrimitiveValue)?.let(::renderPrimitiveLiteral) ?: subject.toString()

    private fun renderPredicate(predicate: Predicate): String = when (predicate) {
        is MatchesPredicate -> "matched by \"${predicate.pattern.value}\""
        is SetMembershipPredicate -> "in [${predicate.values.joinToString(", ") { renderPrimitiveLiteral(it.toPrimitiveValue()) }}]"
        is RangeMembershipPredicate -> "in ${renderPrimitiveLiteral(predicate.lower.toPrimitiveValue())}..${renderPrimitiveLiteral(predicate.upper.toPrimitiveValue())}"
        is ComparisonPredicate -> "${OP_TEXT.getValue(predicate.op)} ${renderPrimitiveLiteral(predicate.value.toPrimitiveValue())}"
    }

    /**
     * Sizes, ints and floats all compare as Double; anything else is not a number.
     */
    private fun number(v: Any?): Double? = when (v) {
        is Long -> v.toDouble()
        is PrimitiveValue.Int -> v.v.toDouble()
        is PrimitiveValue.Float -> v.v
        else -> null
    }

    /**
     * Null when either side is not a number, which the callers treat as passing.
     */
    private fun compare(subject: Any?, bound: PrimitiveValue): Int? {
        val a = number(subject) ?: return null
        val b = number(bound) ?: return null
        return a.compareTo(b)
    }

    /**
     * Equal numbers match across kinds, so Int(2) matches Float(2.0). Values that are not numbers
     * must be equal as data.
     */
    private fun sameLiteral(subject: Any?, literal: PrimitiveValue): Boolean =
        subject == literal || (number(subject) != null && number(subject) == number(literal))

    // ── Lists and maps ────────────────────────────────────────────────

    /**
     * A list or map: the config's descriptor (when [value] is written) folded over the
     * descriptors of the defaults [cell] below it.
     */
    private fun composed(value: Value?, type: ResolvedType, name: String, ctx: Ctx, cell: DefaultsCell?, loc: Int, endLoc: Int): EffectiveValue? {
        // Rule lists and rule maps are built from the written value alone and never folded with
        // defaults cells. Only a written value takes this path.
        if (value != null && type is ResolvedList && type.element == ResolvedDefaultRule) return defaultsList(value, type, name)
        if (value != null && type is ResolvedMap && type.value == ResolvedDefaultRule) return defaultsMap(value, type, name, ctx)
        // The config's own `remove` operation, if any, is recorded on the result below with its
        // span.
        val remove = (value as? AnonymousBlock)?.properties?.firstOrNull { it.name.name == "remove" }
        return when (type) {
            is ResolvedList -> {
                val listCell = cell as? ListComposedCell
                // A config descriptor that fails returns null at once, with its error already
                // recorded. With no written value, only the cell's levels fold.
                val own = value?.let { listDescriptor(it, type, name, ctx) ?: return null }
                val built = fold(own, own?.seed, listCell?.descriptors, listCell?.origins, listCell?.reachableBelow, listCell?.cellPoison, type, loc, endLoc) { d, o, r ->
                    buildListValue(d, o, type, loc, endLoc, r)
                }
                // Marked only when the result is a composed list; other results are returned as
                // built.
                if (remove != null && built is EffectiveComposedList) built.copy(configWroteRemove = true, configRemoveLoc = remove.loc, configRemoveEndLoc = remove.endLoc) else built
            }
            is ResolvedMap -> {
                val mapCell = cell as? MapComposedCell
                // Record values are split into leaves only when a cell exists to merge with.
                // Otherwise each record is evaluated whole, with its schema defaults filled in.
                val own = value?.let { mapDescriptor(it, type, name, ctx, leafMerge = mapCell != null) ?: return null }
                val built = fold(own, own?.seed, mapCell?.descriptors, mapCell?.origins, mapCell?.reachableBelow, mapCell?.cellPoison, type, loc, endLoc) { d, o, r ->
                    // The cell's leaf poisons hold only where the cell's levels are folded in.
                    val poisons = if (o.any { it != CompositionOrigin.Config }) mapCell?.leafPoisons.orEmpty() else emptyList()
                    buildMapValue(d, o, poisons, emptyList(), type, loc, endLoc, r)
                }
                // A record merged over the levels lacks a required property only when no level writes it.
                val recordType = type.value as? ResolvedRecord
                // A merged record is checked for every property that is neither optional nor
                // defaulted.
                if (mapCell != null && recordType != null && built is EffectiveAssociation) built.values.forEachIndexed { i, v ->
                    val record = v as? EffectiveRecord ?: return@forEachIndexed
                    // The error points at the last config entry with the same key, puts coming
                    // after seed entries, else at the whole container.
                    val at = own?.let { it.seedEntries + it.put }?.lastOrNull { valueKey(it.first) == valueKey(built.keys[i]) }?.second
                    recordType.properties.filter { p -> !p.optional && p.default == null && record.properties.none { it.name == p.name } }
                        .forEach { error(at?.loc ?: loc, at?.endLoc ?: endLoc, "missing required property '${it.name}' in ${getScopeLabel(recordType)}") }
                }
                // Marked only when the result is a composed map.
                if (remove != null && built is EffectiveComposedMap) built.copy(configWroteRemove = true, configRemoveLoc = remove.loc, configRemoveEndLoc = remove.endLoc) else built
            }
            else -> null
        }
    }

    /**
     * The config's descriptor [own] folded over a defaults cell's. A poisoned cell, or a fold
     * that poisons, stays poisoned unless the config resets the container: then the config alone
     * decides.
     */
    private fun <D> fold(
        own: D?,
        ownSeed: SeedOp?,
        cellDescriptors: List<D>?,
        cellOrigins: List<ContainerOrigin>?,
        reachableBelow: List<List<Int>>?,
        cellPoison: ContainerPoison?,
        type: ResolvedType,
        loc: Int,
        endLoc: Int,
        build: (List<D>, List<CompositionOrigin>, (Int, Int) -> Boolean) -> EffectiveValue?,
    ): EffectiveValue? {
        // Nothing to fold: null with no error, so an unwritten property falls back to its schema
        // default.
        if (own == null && cellDescriptors == null) return null
        // Levels run from the cell's descriptors up to the config's, with origins parallel to
        // them. A poisoned cell skips this build.
        val folded = if (cellPoison != null) null else build(
            cellDescriptors.orEmpty() + listOfNotNull(own),
            cellOrigins.orEmpty().map(::compositionOrigin) + listOfNotNull(own?.let { CompositionOrigin.Config }),
            containerReaches(reachableBelow, own != null),
        )
        // Fallbacks, in order: the fold's value; the config alone when it resets; the cell's
        // poison as a value; else an error. For example, a poisoned cell under a config `reset`
        // yields the config's value, but under a `seed` yields the poison.
        return folded
            ?: own?.takeIf { ownSeed == SeedOp.RESET }?.let { build(listOf(it), listOf(CompositionOrigin.Config), indexOrderReaches) }
            ?: cellPoison?.let { EffectivePoison(it.contributors, it.detail, type, loc, endLoc, escapes = it.escapes) }
            ?: null.also { error(loc, endLoc, "'${renderTypeName(type)}' value cannot be composed: a reset sits above a restrict, or two restricts disagree") }
    }

    /**
     * Copies each field of the defaults origin into a composition origin.
     */
    private fun compositionOrigin(o: ContainerOrigin): CompositionOrigin =
        CompositionOrigin.Contribution(o.documentName, o.layer, o.rank, o.scope, o.loc, o.endLoc, o.preset)

    /** A `[default]` list: each named rule through the rule resolver. */
    private fun defaultsList(value: Value, type: ResolvedList, name: String): EffectiveValue? {
        // Each element must be a named block. Rules the resolver cannot resolve are dropped, and
        // the result is a plain list.
        val list = value as? ListValue ?: return mismatch(value, name, type)
        val entries = list.elements.mapNotNull { rule ->
            if (rule !is NamedBlock) null.also { error(rule, "a defaults rule is a named block such as 'Record { … }'") }
            else ruleResolver.resolve(registry, rule)
        }
        return EffectiveList(entries, type, value.loc, value.endLoc)
    }

    /** A `[K: default]` map of named rules. */
    private fun defaultsMap(value: Value, type: ResolvedMap, name: String, ctx: Ctx): EffectiveValue? {
        // A key or rule that fails drops only its own entry.
        val map = value as? MapValue ?: return mismatch(value, name, type)
        val entries = map.entries.mapNotNull { entry ->
            // A preset name may stand bare as a key of a string-keyed map.
            val bare = (entry.key as? IdentifierValue)?.takeIf { type.key == ResolvedPrimitive(PrimitiveKind.String) }
            // Other key types, and a string-keyed map written with a quoted key, go through
            // evalValue.
            val key = bare?.let { EffectivePrimitive(PrimitiveValue.Str(it.name), type.key, it.loc, it.endLoc) }
                ?: evalValue(entry.key, type.key, name, ctx) ?: return@mapNotNull null
            // Rule values must be named blocks; a rule the resolver cannot resolve drops its entry
            // without an error.
            val rule = entry.value as? NamedBlock ?: return@mapNotNull null.also { error(entry.value, "a preset is a named block such as 'Record { … }'") }
            ruleResolver.resolve(registry, rule)?.let { EffectiveMapEntry(key, it, entry.loc, entry.endLoc) }
        }
        return EffectiveMap(entries, type, value.loc, value.endLoc)
    }

    private fun listDescriptor(value: Value, type: ResolvedList, name: String, ctx: Ctx): ListDescriptor? {
        // Every element is evaluated even after a failure, so all errors are recorded; null is
        // returned if any failed.
        fun elements(v: Value): List<EffectiveValue>? {
            val list = v as? ListValue ?: return mismatch(v, name, type)
            // A record element is evaluated at its own scope's path rather than under the
            // property.
            val out = list.elements.map { evalValue(it, type.element, name, ctx.element(type.element)) }
            return if (null in out) null else out.filterNotNull()
        }
        // A bare list literal acts as a seed.
        val ops = when (value) {
            is ListValue -> ParsedListOps(SeedOp.SEED, elements(value) ?: return null, emptyList(), emptyList(), emptyList())
            is AnonymousBlock -> {
                val parts = operations(value, LIST_OPS, "list") ?: return null
                // operations() guarantees at most one seeding operation. Its name maps to the
                // SeedOp constant, for example "reset" to RESET. With none written, the seed is
                // null and its elements empty.
                val seed = SEED_OPS.firstOrNull { it in parts }
                ParsedListOps(
                    seed?.let { SeedOp.valueOf(it.uppercase()) },
                    seed?.let { elements(parts.getValue(it)) ?: return null }.orEmpty(),
                    parts["prepend"]?.let { elements(it) ?: return null }.orEmpty(),
                    parts["append"]?.let { elements(it) ?: return null }.orEmpty(),
                    parts["remove"]?.let { elements(it) ?: return null }.orEmpty(),
                )
            }
            else -> return mismatch(value, name, type)
        }
        // The element lists stay apart, so the fold applies each operation in its own way.
        return ListDescriptor(ops.seed, ops.seedElements, ops.prepend, ops.append, ops.remove, ctx.configDescriptors)
    }

    /**
     * [leafMerge] makes record values leaf contributions, which merge with those of the levels
     * below; otherwise a record value is whole, its schema defaults filled in.
     */
    private fun mapDescriptor(value: Value, type: ResolvedMap, name: String, ctx: Ctx, leafMerge: Boolean = true): MapDescriptor? {
        // Like listDescriptor, evaluates every entry before giving up, so all errors surface
        // together.
        fun entries(v: Value): List<Pair<EffectiveValue, MapValueContribution>>? {
            // `[]` is the empty list, and also stands for an empty map.
            if (v is ListValue && v.elements.isEmpty()) return emptyList()
            val map = v as? MapValue ?: return mismatch(v, name, type)
            val out = map.entries.map { e ->
                val key = evalValue(e.key, type.key, name, ctx)
                val contribution = contribution(e.value, type.value, name, ctx, leafMerge)
                if (key != null && contribution != null) key to contribution else null
            }
            return if (null in out) null else out.filterNotNull()
        }
        // Keys for `remove` and `sort` are written as a list of keys; a non-list is reported as
        // expecting a list of the key type.
        fun keys(v: Value): List<EffectiveValue>? {
            val list = v as? ListValue ?: return mismatch(v, name, ResolvedList(type.key))
            val out = list.elements.map { evalValue(it, type.key, name, ctx) }
            return if (null in out) null else out.filterNotNull()
        }
        // A bare map literal acts as a seed.
        val ops = when (value) {
            is MapValue -> ParsedMapOps(SeedOp.SEED, entries(value) ?: return null, emptyList(), emptyList(), emptyList())
            is AnonymousBlock -> {
                val parts = operations(value, MAP_OPS, "map") ?: return null
                val seed = SEED_OPS.firstOrNull { it in parts }
                ParsedMapOps(
                    seed?.let { SeedOp.valueOf(it.uppercase()) },
                    seed?.let { entries(parts.getValue(it)) ?: return null }.orEmpty(),
                    parts["put"]?.let { entries(it) ?: return null }.orEmpty(),
                    parts["remove"]?.let { keys(it) ?: return null }.orEmpty(),
                    parts["sort"]?.let { keys(it) ?: return null }.orEmpty(),
                )
            }
            else -> return mismatch(value, name, type)
        }
        return MapDescriptor(ops.seed, ops.seedEntries, ops.put, ops.removeKeys, ops.sortKeys, ctx.configDescriptors)
    }

    /** The operations of an operation block by name, each once and at most one seeding one. */
    private fun operations(block: AnonymousBlock, allowed: Set<String>, kind: String): Map<String, Value>? {
        // The first write of each operation is kept. Scanning continues after an error so every
        // bad operation is reported, and any error makes the result null.
        val out = LinkedHashMap<String, Value>()
        var ok = true
        for (pa in block.properties) {
            val op = pa.name.name
            when {
                op !in allowed -> error(pa.name, "unknown $kind operation '$op'; expected one of ${allowed.joinToString(", ")}")
                op in out -> error(pa.name, "operation '$op' is written more than once")
                // For example, `{ seed: [...], reset: [...] }` reports an error at `reset`.
                op in SEED_OPS && out.keys.any { it in SEED_OPS } -> error(pa.name, "at most one of 'seed', 'reset' and 'restrict' may be written")
                else -> {
                    out[op] = pa.value
                    // Skips the ok = false below; only the rejecting branches fall through to it.
                    continue
                }
            }
            ok = false
        }
        return out.takeIf { ok }
    }

    /** What a map entry's value contributes to the fold. */
    private fun contribution(value: Value, type: ResolvedType, name: String, ctx: Ctx, leafMerge: Boolean): MapValueContribution? = when {
        // A nested list or map contributes its own descriptor, so it folds key by key with the
        // other levels.
        type is ResolvedList -> listDescriptor(value, type, name, ctx)?.let { MapValueContribution.NestedList(it, value.loc, value.endLoc) }
        type is ResolvedMap -> mapDescriptor(value, type, name, ctx, leafMerge)?.let { MapValueContribution.NestedMap(it, value.loc, value.endLoc) }
        // Each written leaf contributes separately, recursively. An unknown or failing leaf makes
        // the whole record's contribution null.
        type is ResolvedRecord && value is AnonymousBlock && leafMerge -> {
            val declared = type.properties.associateBy { it.name }
            val leaves = value.properties.map { pa ->
                val p = declared[pa.name.name] ?: return null.also { error(pa.name, registry.unknownPropertyMessage(pa.name.name, type)) }
                RecordLeafContribution(p.name, contribution(pa.value, p.type, p.name, ctx, leafMerge) ?: return null, pa.name.loc, pa.name.endLoc)
            }
            MapValueContribution.NestedRecord(type, leaves, value.loc, value.endLoc)
        }
        // A union value is evaluated whole and tagged with the type it took, the chosen branch or
        // its refinement.
        type is ResolvedUnion -> evalValue(value, type, name, ctx)?.let { MapValueContribution.UnionValue(it.type, MapValueContribution.Scalar(it)) }
        else -> evalValue(value, type, name, ctx.element(type))?.let { MapValueContribution.Scalar(it) }
    }

    /** A schema default as the literal a config would write at [loc]. */
    private fun literalValue(literal: ResolvedLiteral, loc: Int): Value = when (literal) {
        is ResolvedBoolLiteral -> BoolValue(literal.value, loc, loc)
        is ResolvedIntLiteral -> IntValue(literal.value, loc, loc)
        is ResolvedFloatLiteral -> FloatValue(literal.value, loc, loc)
        is ResolvedStringLiteral -> StringValue(literal.value, loc, loc)
        is ResolvedSymbolLiteral -> SymbolValue(literal.value, loc, loc)
    }

    /**
     * Every evaluator error is charged to the config document with no code.
     */
    private fun error(node: DataNode, message: String) = error(node.loc, node.endLoc, message)

    private fun error(loc: Int, endLoc: Int, message: String) {
        errors += EvalError(loc, CONFIG_DOCUMENT_NAME, message, endLoc)
    }

    private companion object {
        /**
         * Covers every operator that refinementProblem's `when` matches, so getValue always finds
         * an entry.
         */
        val OP_TEXT = mapOf(
            ComparisonOp.EQ to "==", ComparisonOp.NEQ to "!=", ComparisonOp.LT to "<",
            ComparisonOp.LE to "<=", ComparisonOp.GT to ">", ComparisonOp.GE to ">=",
        )
    }
}
