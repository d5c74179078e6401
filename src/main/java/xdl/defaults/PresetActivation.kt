package xdl.defaults

import xdl.eval.ActivationOrigin
import xdl.eval.ActivationPath
import xdl.eval.AppliedPreset
import xdl.eval.ComposedCell
import xdl.eval.ContainerOrigin
import xdl.eval.DefaultsCell
import xdl.eval.DefaultsEnvironment
import xdl.eval.ExtensibleScope
import xdl.eval.FoldIdentity
import xdl.eval.ListComposedCell
import xdl.eval.ListDescriptor
import xdl.eval.MapComposedCell
import xdl.eval.MapDescriptor
import xdl.eval.PoisonedCell
import xdl.eval.PresetResolution
import xdl.eval.PresetResolver
import xdl.eval.RecordPresenceCell
import xdl.eval.ResolvedDefault
import xdl.eval.ResolvedExtension
import xdl.eval.ResolvedRecord
import xdl.eval.ResolvedRoot
import xdl.eval.UnionCell
import xdl.eval.kindLabel
import xdl.eval.noPresets

/**
 * The [PresetResolver] over a [PresetTable] for one activation: each found preset is handed back
 * with its own environment merged over the caller's current environment.
 *
 * The merge shares the document's [Layers] and uses [ContainerCellComposer] so a preset's
 * lists/maps refine the ambient ones by precedence instead of replacing them wholesale.
 */
internal class PresetActivation(
    private val presets: PresetTable,
    private val environment: DefaultsEnvironment,
    private val layers: Layers,
    private val authority: AuthorityOrder,
    /** The layer whose `.xdl` invokes the preset — not the layer where the preset is defined. */
    private val invokingLayer: String,
    /** The contributor inside [invokingLayer] that invokes the preset, when known. */
    private val invokingContributor: ContributorId?,
) : PresetResolver {

    /** One merged environment per preset name, built lazily for merges over [environment]. */
    private val mergedByName: MutableMap<String, DefaultsEnvironment> = threadSafeMapOf()

    /** Names of the [PresetLayer]s bound to a [ResolvedRoot]. */
    override fun topLevelNames(): List<String> = namesWhere { it is ResolvedRoot }

    /** Names of the [PresetLayer]s bound to a [ResolvedRecord]. */
    override fun valueNames(): List<String> = namesWhere { it is ResolvedRecord }

    /** Names of the [PresetLayer]s bound to a [ResolvedExtension]. */
    override fun activationNames(): List<String> = namesWhere { it is ResolvedExtension }

    /**
     * Poisoned entries are never listed, whatever their scope; the order follows the table's own
     * entry order.
     */
    private inline fun namesWhere(crossinline predicate: (ExtensibleScope) -> Boolean): List<String> =
        presets.entries().values.filterIsInstance<PresetLayer>().filter { predicate(it.scope) }.map { it.name }

    override fun resolveTopLevel(name: String): PresetResolution? =
        when (val e = presets.get(name)) {
            // An unknown name yields null rather than WrongKind, so the caller decides how a
            // missing preset is reported.
            null -> null
            is PoisonedPreset -> PresetResolution.Poisoned(e.contributors, e.detail)
            is PresetLayer -> when (val s = e.scope) {
                is ResolvedRoot -> PresetResolution.Found(s, mergedFor(e, environment), name)
                else -> PresetResolution.WrongKind(s.kindLabel, s.qname.last)
            }
        }

    override fun resolveValue(name: String, current: DefaultsEnvironment): PresetResolution? =
        when (val e = presets.get(name)) {
            null -> null
            is PoisonedPreset -> PresetResolution.Poisoned(e.contributors, e.detail)
            is PresetLayer -> when (val s = e.scope) {
                is ResolvedRecord -> PresetResolution.Found(s, mergedFor(e, current), name)
                else -> PresetResolution.WrongKind(s.kindLabel, s.qname.last)
            }
        }

    override fun resolveActivation(name: String, current: DefaultsEnvironment): PresetResolution? =
        when (val e = presets.get(name)) {
            null -> null
            is PoisonedPreset -> PresetResolution.Poisoned(e.contributors, e.detail)
            is PresetLayer -> when (val s = e.scope) {
                is ResolvedExtension -> PresetResolution.Found(s, mergedFor(e, current), name)
                else -> PresetResolution.WrongKind(s.kindLabel, s.qname.last)
            }
        }

    // A rule head accepts a preset of any kind.
    override fun resolveRuleHead(name: String): PresetResolution? = resolvePositional(name, environment) { true }

    override fun presetsIncludedBy(name: String): Set<String> {
        // A missing or poisoned preset includes nothing.
        val target = presets.get(name) as? PresetLayer ?: return emptySet()
        // Looked up at the preset's own scope path, so presets applied deeper inside it are not
        // counted here.
        val applied = target.environment.appliedPresetsAt(ActivationPath.of(target.scope))
        // A single entry is the target itself; only more entries name included presets.
        return if (applied.size <= 1) emptySet() else applied.keys - name
    }

    /**
     * Looks [name] up in the table: a poisoned entry stays poisoned, a scope [acceptsScope] rejects
     * is the wrong kind, anything else is found with its merged environment.
     */
    private inline fun resolvePositional(
        name: String,
        current: DefaultsEnvironment,
        acceptsScope: (ExtensibleScope) -> Boolean,
    ): PresetResolution? {
        // Only null, poisoned and layer entries exist, as the exhaustive whens above show, so the
        // cast below cannot fail for a present non-poisoned entry.
        val entry = presets.get(name) ?: return null
        if (entry is PoisonedPreset) return PresetResolution.Poisoned(entry.contributors, entry.detail)
        val layer = entry as PresetLayer
        val scope = layer.scope
        if (!acceptsScope(scope)) return PresetResolution.WrongKind(scope.kindLabel, scope.qname.last)
        return PresetResolution.Found(scope, mergedFor(layer, current), name)
    }

    /** Memoizes the merge over [environment]; a merge over any other environment is built fresh. */
    private fun mergedFor(layer: PresetLayer, current: DefaultsEnvironment): DefaultsEnvironment =
        if (current === environment) mergedByName.getOrPut(layer.name) { mergedEnvironment(layer, current) }
        else mergedEnvironment(layer, current)

    /**
     * Merges the preset's own environment over [ambient], path by path: cells, activation origins
     * and applied presets.
     */
    private fun mergedEnvironment(layer: PresetLayer, ambient: DefaultsEnvironment): DefaultsEnvironment {
        val layerEnv = layer.environment
        val cells = LinkedHashMap<ActivationPath, Map<String, DefaultsCell>>()
        val origins = LinkedHashMap<ActivationPath, List<ActivationOrigin>>()
        val applied = LinkedHashMap<ActivationPath, Map<String, AppliedPreset>>()
        // Ambient applied presets move one level below the deepest preset the layer applies.
        val ambientShift =
            (layerEnv.appliedPresetsByPath().values.maxOfOrNull { m -> m.values.maxOf { it.depth } } ?: -1) + 1
        // Ambient paths come first, then paths only the preset has, so the result keeps the
        // ambient order.
        val keys = LinkedHashSet<ActivationPath>().apply {
            addAll(ambient.paths())
            addAll(layerEnv.paths())
        }
        for (key in keys) {
            // A path with no cells of its own inherits them from a suffix on both sides, so the
            // preset's values refine inherited ambient values too.
            val ambientCells = longestSuffixCells(ambient, key)
            val layerCells = longestSuffixCells(layerEnv, key)
            val merged = mergeProps(ambientCells, layerCells, layer.name)
            // A path whose merge is empty is left out rather than stored as an empty map.
            if (merged.isNotEmpty()) cells[key] = merged

            // Origins are taken at the exact path only, unlike cells, which fall back to a suffix.
            val ambientOrigins = ambient.activationOriginsAt(key)
            val layerOrigins = layerEnv.activationOriginsAt(key)
            val mergedOrigins = when {
                layerOrigins.isEmpty() -> ambientOrigins
                ambientOrigins.isEmpty() -> layerOrigins
                else -> ambientOrigins + layerOrigins
            }
            if (mergedOrigins.isNotEmpty()) origins[key] = mergedOrigins

            // ambientShift is 0 when the layer applies no presets (-1 + 1), so ambient depths stay
            // as they are. With layer depths 0 and 2 it is 3, and an ambient depth 0 becomes 3.
            val ambientApplied = ambient.appliedPresetsAt(key).let { m ->
                if (m.isNotEmpty() && ambientShift != 0) m.mapValues { (_, a) -> a.copy(depth = a.depth + ambientShift) }
                else m
            }
            // The layer's own applied presets arrive through this preset unless they already name a route.
            val layerApplied = layerEnv.appliedPresetsAt(key).let { m ->
                if (m.isEmpty()) m
                else m.mapValues { (_, a) -> if (a.via == null) a.copy(via = layer.name) else a }
            }
            // On a name clash the ambient entry stays unless the preset's entry is preferredOver
            // it, so the ambient side wins ties.
            val mergedApplied = when {
                layerApplied.isEmpty() -> ambientApplied
                ambientApplied.isEmpty() -> layerApplied
                else -> LinkedHashMap(ambientApplied).apply {
                    for ((name, a) in layerApplied) {
                        val prior = this[name]
                        if (prior != null && !a.preferredOver(prior)) continue
                        this[name] = a
                    }
                }
            }
            if (mergedApplied.isNotEmpty()) applied[key] = mergedApplied
        }
        return DefaultsEnvironment.ofPaths(cells, emptyList(), emptyList(), origins, applied)
    }

    /** The cells at [key], or else at its longest proper suffix that has any. */
    private fun longestSuffixCells(env: DefaultsEnvironment, key: ActivationPath): Map<String, DefaultsCell> {
        // A node that exists but has no cells does not stop the fallback to a suffix.
        env.nodeAt(key)?.let { if (it.cells.isNotEmpty()) return it.cells }
        // The first non-empty suffix in the order properSuffixes yields is used, so "longest"
        // depends on that order.
        for ((_, suffix) in key.properSuffixes()) {
            val cells = env.nodeAt(suffix)?.cells
            if (!cells.isNullOrEmpty()) return cells
        }
        return emptyMap()
    }

    private fun mergeProps(
        ambientProps: Map<String, DefaultsCell>,
        layerProps: Map<String, DefaultsCell>,
        presetName: String,
    ): Map<String, DefaultsCell> {
        // Without preset cells the ambient map itself is returned, not a copy.
        if (layerProps.isEmpty()) return ambientProps
        val names = LinkedHashSet<String>().apply {
            addAll(ambientProps.keys)
            addAll(layerProps.keys)
        }
        val merged = LinkedHashMap<String, DefaultsCell>(names.size)
        for (name in names) {
            // Each name comes from at least one of the maps, so mergeCell always gets at least one
            // non-null cell.
            mergeCell(ambientProps[name], layerProps[name], presetName)?.let { merged[name] = it }
        }
        return merged
    }

    /**
     * Merges one property: a poisoned preset container replaces the ambient value, containers of
     * the same kind are re-folded, and a plain ambient value survives only when its layer sits
     * above the invoking layer.
     */
    private fun mergeCell(ambient: DefaultsCell?, layer: DefaultsCell?, presetName: String): DefaultsCell? = when {
        // A value only the preset sets is attributed to the preset.
        ambient == null -> layer?.let { stampPreset(it, presetName) }
        // A value only the ambient side sets keeps its own attribution.
        layer == null -> ambient
        (layer as? ListComposedCell)?.cellPoison != null || (layer as? MapComposedCell)?.cellPoison != null ->
            stampPreset(layer, presetName)
        ambient is ListComposedCell && layer is ListComposedCell -> refoldList(ambient, layer, presetName)
        ambient is MapComposedCell && layer is MapComposedCell -> refoldMap(ambient, layer, presetName)
        // Reached when only one side is a container, or when both are but of different kinds. A
        // poisoned preset container was already taken above and never gets here.
        ambient is ComposedCell || layer is ComposedCell ->
            error("mixed container cell kinds at one property (list vs. map) should be impossible by construction")
        else -> {
            val ambientLayer = ambient.layerLabelOrNull() ?: return stampPreset(layer, presetName)
            // At equal precedence the preset's value wins, because only a strictly higher ambient
            // layer is kept.
            if (isAboveInvokingLayer(ambientLayer)) ambient else stampPreset(layer, presetName)
        }
    }

    /**
     * Whether [ambientLayer] has a higher precedence than the invoking layer; an unknown layer on
     * either side never counts as above.
     */
    private fun isAboveInvokingLayer(ambientLayer: String): Boolean {
        val ambientPrecedence = layers.precedenceOrNull(LayerId(ambientLayer))
        val invokingPrecedence = layers.precedenceOrNull(LayerId(invokingLayer))
        // Strict comparison, so an ambient value in the invoking layer itself is overridden.
        return ambientPrecedence != null && invokingPrecedence != null && ambientPrecedence > invokingPrecedence
    }

    private fun DefaultsCell.layerLabelOrNull(): String? = when (this) {
        is ResolvedDefault -> layer
        is UnionCell -> layer
        is RecordPresenceCell -> layer
        is PoisonedCell -> layer
        // Containers carry no single layer.
        is ListComposedCell, is MapComposedCell -> null
    }

    /**
     * Re-folds a list property: the ambient contributions the preset does not already carry are
     * composed with the preset's contributions placed at the activation site, then the origins are
     * re-attributed to the preset and to the presets the ambient rows came through.
     */
    private fun refoldList(ambient: ListComposedCell, layer: ListComposedCell, presetName: String): ListComposedCell {
        // A poisoned ambient contributes its poisoned half.
        val (ambientOrigins, ambientDescriptors) =
            if (ambient.cellPoison != null) ambient.poisonedOrigins to ambient.poisonedDescriptors
            else ambient.origins to ambient.descriptors
        // Ambient rows that are the very same descriptors as preset rows are dropped so the
        // composer does not see them twice.
        val ambientPoints = ambientPointsNotIn(ambientOrigins, ambientDescriptors, layer.descriptors)
        // One rank per preset row, and the array's length equals layer.origins.size, so ranks[i]
        // lines up with origins[i].
        val ranks = layerRanks(activationRank(ambientPoints), layer.origins.size, layer.reachableBelow)
        val layerPoints = layer.origins.indices.map { i ->
            activationPoint(layer.origins[i], layer.descriptors[i], ranks[i])
        }
        // Keyed by identity, so only the preset's own descriptor objects map back to its origins.
        val layerOriginByDescriptor = identityMap(layerPoints.indices.map { i -> layerPoints[i].descriptor to layer.origins[i] })
        val rankByDescriptor = identityMapOf<ListDescriptor, Int>(layerPoints.size)
        for (i in layerPoints.indices) rankByDescriptor[layerPoints[i].descriptor] = ranks[i]
        // Ambient points keep their own layers, while preset points sit at the invoking layer, so
        // layer precedence decides between them.
        val merged = ContainerCellComposer.resolveList(ambientPoints + layerPoints, layers, authority)
        val origins =
            restoreLayerOrigins(merged.origins, merged.descriptors, layerOriginByDescriptor, presetName, rankByDescriptor)
        val poisonedOrigins =
            restoreLayerOrigins(merged.poisonedOrigins, merged.poisonedDescriptors, layerOriginByDescriptor, presetName, rankByDescriptor)
        // The poisoned half gets the same re-attribution as the live half.
        return merged.copy(
            origins = restoreAmbientPresets(origins, merged.descriptors, ambientOrigins, ambientDescriptors),
            poisonedOrigins = restoreAmbientPresets(poisonedOrigins, merged.poisonedDescriptors, ambientOrigins, ambientDescriptors),
        )
    }

    /** The map twin of [refoldList]. */
    private fun refoldMap(ambient: MapComposedCell, layer: MapComposedCell, presetName: String): MapComposedCell {
        val (ambientOrigins, ambientDescriptors) =
            if (ambient.cellPoison != null) ambient.poisonedOrigins to ambient.poisonedDescriptors
            else ambient.origins to ambient.descriptors
        val ambientPoints = ambientPointsNotIn(ambientOrigins, ambientDescriptors, layer.descriptors)
        val ranks = layerRanks(activationRank(ambientPoints), layer.origins.size, layer.reachableBelow)
        val layerPoints = layer.origins.indices.map { i ->
            activationPoint(layer.origins[i], layer.descriptors[i], ranks[i])
        }
        val layerOriginByDescriptor = identityMap(layerPoints.indices.map { i -> layerPoints[i].descriptor to layer.origins[i] })
        val rankByDescriptor = identityMapOf<MapDescriptor, Int>(layerPoints.size)
        for (i in layerPoints.indices) rankByDescriptor[layerPoints[i].descriptor] = ranks[i]
        val merged = ContainerCellComposer.resolveMap(ambientPoints + layerPoints, layers, authority)
        val origins =
            restoreLayerOrigins(merged.origins, merged.descriptors, layerOriginByDescriptor, presetName, rankByDescriptor)
        val poisonedOrigins =
            restoreLayerOrigins(merged.poisonedOrigins, merged.poisonedDescriptors, layerOriginByDescriptor, presetName, rankByDescriptor)
        return merged.copy(
            origins = restoreAmbientPresets(origins, merged.descriptors, ambientOrigins, ambientDescriptors),
            poisonedOrigins = restoreAmbientPresets(poisonedOrigins, merged.poisonedDescriptors, ambientOrigins, ambientDescriptors),
        )
    }

    /** The ambient rows whose descriptor (by identity) is not among [layerDescriptors], as points. */
    private fun <D : Any> ambientPointsNotIn(
        origins: List<ContainerOrigin>,
        descriptors: List<D>,
        layerDescriptors: List<D>,
    ): List<ContainerCellComposer.ContainerPoint<D>> {
        // Identity, not equals: an equal but distinct ambient descriptor is still kept as an
        // ambient row.
        val represented = identityMapOf<D, Unit>(layerDescriptors.size)
        for (d in layerDescriptors) represented[d] = Unit
        return origins.indices.mapNotNull { i ->
            if (descriptors[i] in represented) null else pointFrom(origins[i], descriptors[i])
        }
    }

    /** A preset contribution placed at the activation site: the invoking layer and contributor at [rank]. */
    private fun <D : Any> activationPoint(
        origin: ContainerOrigin,
        descriptor: D,
        rank: Int,
    ): ContainerCellComposer.ContainerPoint<D> =
        pointAt(origin, descriptor, LayerId(invokingLayer), invokingContributor ?: ContributorId(origin.contributor), rank)

    /**
     * Gives the preset's rows back their own origins, stamped with [presetName]; with a known
     * invoking contributor they also record the fold identity they took at the activation site.
     * Other rows keep their merged origins.
     */
    private fun <D : Any> restoreLayerOrigins(
        origins: List<ContainerOrigin>,
        descriptors: List<D>,
        layerOriginByDescriptor: Map<D, ContainerOrigin>,
        presetName: String,
        rankByDescriptor: Map<D, Int>,
    ): List<ContainerOrigin> =
        origins.indices.map { i ->
            layerOriginByDescriptor[descriptors[i]]?.let { origin ->
                val attributed = stampPreset(origin, presetName)
                val contributor = invokingContributor
                if (contributor == null) {
                    attributed
                } else {
                    // The recorded fold identity lets pointFrom place this row at the same layer,
                    // contributor and rank if it is refolded later as an ambient row.
                    attributed.copy(
                        foldedAt = FoldIdentity(invokingLayer, contributor.id, rankByDescriptor.getValue(descriptors[i])),
                    )
                }
            } ?: origins[i]
        }

    /** The rank of each preset row: [anchorRank] lowered by the row's composer level. */
    private fun layerRanks(
        anchorRank: Int,
        aboveLayers: Int,
        reachableBelow: List<List<Int>>?,
    ): IntArray {
        // Example: anchorRank -1 and levels [0, 1, 0] give ranks [-1, -2, -1].
        val levelOf = ContainerCellComposer.levels(aboveLayers, reachableBelow)
        return IntArray(aboveLayers) { i -> anchorRank - levelOf[i] }
    }

    /**
     * The rank the preset's rows start from: `-1`, or one below the lowest negative rank an
     * ambient point of the invoking layer and contributor already holds.
     */
    private fun <D> activationRank(ambientPoints: List<ContainerCellComposer.ContainerPoint<D>>): Int {
        // Without a known contributor there is no ambient point to step past, so the preset starts
        // at -1.
        val contributor = invokingContributor ?: return -1
        val layer = LayerId(invokingLayer)
        var rank = -1
        for (p in ambientPoints) {
            // The result ends below every ambient rank of -1 or lower held by this layer and
            // contributor, in any order. For ranks 0, -1 and -3 it is -4, and rank 0 is ignored.
            if (p.layer == layer && p.contributor == contributor && p.rank <= rank) {
                rank = p.rank - 1
            }
        }
        return rank
    }

    /**
     * Re-attaches the preset names the ambient rows carried, matched by descriptor, to merged
     * origins that have none.
     */
    private fun <D : Any> restoreAmbientPresets(
        merged: List<ContainerOrigin>,
        descriptors: List<D>,
        ambientOrigins: List<ContainerOrigin>,
        ambientDescriptors: List<D>,
    ): List<ContainerOrigin> {
        // The map is created only when some ambient row carries a preset, so the common case
        // returns merged unchanged.
        var named: MutableMap<D, String>? = null
        for (i in ambientOrigins.indices) {
            val preset = ambientOrigins[i].preset ?: continue
            (named ?: identityMapOf<D, String>(ambientOrigins.size).also { named = it })[ambientDescriptors[i]] = preset
        }
        val presetFor = named ?: return merged
        return merged.indices.map { i ->
            if (merged[i].preset != null) return@map merged[i]
            presetFor[descriptors[i]]?.let { merged[i].copy(preset = it) } ?: merged[i]
        }
    }

    /** Identity map from a list of (descriptor, origin) pairs. */
    private fun <D : Any> identityMap(pairs: List<Pair<D, ContainerOrigin>>): Map<D, ContainerOrigin> =
        identityMapOf<D, ContainerOrigin>(pairs.size).also { for ((d, o) in pairs) it[d] = o }

    /**
     * An ambient row as a point: at its own layer, contributor and rank, or, when it records a
     * fold identity, at that identity with the row itself as the display origin.
     */
    private fun <D : Any> pointFrom(origin: ContainerOrigin, descriptor: D): ContainerCellComposer.ContainerPoint<D> {
        // Without a fold identity the row sits at its own coordinates. With one, it sits where it
        // was folded and is still shown as itself.
        val folded = origin.foldedAt ?: return pointAt(origin, descriptor, LayerId(origin.layer), ContributorId(origin.contributor), origin.rank)
        return pointAt(origin, descriptor, LayerId(folded.layer), ContributorId(folded.contributor), folded.rank, displayOrigin = origin)
    }

    // [origin] supplies the location fields (documentName/loc/endLoc/label/scope) of the point.
    private fun <D : Any> pointAt(
        origin: ContainerOrigin,
        descriptor: D,
        layer: LayerId,
        contributor: ContributorId,
        rank: Int,
        displayOrigin: ContainerOrigin? = null,
    ): ContainerCellComposer.ContainerPoint<D> =
        ContainerCellComposer.ContainerPoint(
            layer = layer,
            contributor = contributor,
            rank = rank,
            descriptor = descriptor,
            documentName = origin.documentName,
            loc = origin.loc,
            endLoc = origin.endLoc,
            label = origin.label,
            scope = origin.scope,
            displayOrigin = displayOrigin,
        )
}

/**
 * Build the defaults-table walk's `activate:` resolver from the
 * already-resolved preset table, on behalf of [invokingLayer] (and
 * [invokingContributor], which defaults to a contributor named after the
 * invoking layer).
 */
fun DefaultsResolution.presetResolver(
    invokingLayer: String,
    invokingContributor: ContributorId = ContributorId(invokingLayer),
): PresetResolver =
    presetResolverFor(presets, environment, layers, authority, invokingLayer, invokingContributor)

/**
 * The shared factory behind [DefaultsResolution.presetResolver]: an empty
 * preset table yields [noPresets], otherwise a [PresetActivation] over the
 * given table, environment, layers and authority order.
 */
internal fun presetResolverFor(
    presets: PresetTable,
    environment: DefaultsEnvironment,
    layers: Layers,
    authority: AuthorityOrder,
    invokingLayer: String,
    invokingContributor: ContributorId?,
): PresetResolver {
    // An empty table short-circuits to noPresets, so a PresetActivation is only built when at
    // least one preset exists.
    if (presets.isEmpty()) return noPresets
    // The contributor may be null here, but presetResolver always passes one, defaulting to the
    // invoking layer's name.
    return PresetActivation(
        presets, environment, layers, authority,
        invokingLayer, invokingContributor,
    )
}

/**
 * Stamp this cell (or, for composed list / map cells, each of its
 * container origins) with the preset name. Poisoned cells are untouched.
 * Idempotent -- an already-stamped cell or origin keeps its preset.
 */
private fun stampPreset(cell: DefaultsCell, name: String): DefaultsCell = when (cell) {
    is ResolvedDefault ->
        if (cell.preset == null) cell.copy(preset = name) else cell
    is ListComposedCell ->
        cell.copy(origins = cell.origins.map { stampPreset(it, name) })
    is MapComposedCell ->
        cell.copy(origins = cell.origins.map { stampPreset(it, name) })
    is RecordPresenceCell ->
        if (cell.preset == null) cell.copy(preset = name) else cell
    is UnionCell ->
        if (cell.preset == null) cell.copy(preset = name) else cell
    is PoisonedCell -> cell
}

/**
 * Origins follow the same rule as cells: an existing preset is kept, so when stamps nest or
 * repeat, the first name applied wins.
 */
private fun stampPreset(origin: ContainerOrigin, name: String): ContainerOrigin =
    if (origin.preset == null) origin.copy(preset = name) else origin
