package xdl.eval

/** Detail of the nested poison raised when a `reset` sits above a `restrict` in one key's own
 *  container value. */
private const val NESTED_WINDOW_INVERSION_DETAIL: String =
    "a reset sits above a restrict in this key's own value"

/** Detail of the nested poison raised when two `restrict`s with different values collide in one
 *  key's own container value. */
private const val NESTED_RESTRICT_COLLISION_DETAIL: String =
    "a restrict sits above another restrict with a different value in this key's own " +
        "value — drop one of the two restricts, or make their values agree"

/**
 * Realizes one container contribution standalone: its descriptor is folded as a singleton chain
 * under the config origin. When that fold poisons, an empty container of the same type stands in.
 */
internal fun EffectiveContainerContribution.project(): EffectiveValue =
    when (val c = contribution) {
        is ContainerContribution.OfList ->
            buildListValue(listOf(c.descriptor), listOf(CompositionOrigin.Config),
                c.type, loc, endLoc)
                ?: EffectiveList(emptyList(), c.type, loc, endLoc)
        is ContainerContribution.OfMap ->
            buildMapValue(listOf(c.descriptor), listOf(CompositionOrigin.Config),
                emptyList(), emptyList(), c.type, loc, endLoc)
                ?: EffectiveMap(emptyList(), c.type, loc, endLoc)
    }

/**
 * The removal-reach relation the folds consult: `reaches(removerLevel, originLevel)` tells whether a
 * remove at the first level reaches content from the second. Without [cellReachableBelow] the
 * index-order relation applies. Otherwise content at level `size` is never reached, a remover at
 * level `size` reaches everything when [hasConfig] is set, and any other remover reaches exactly the
 * levels listed in its row of [cellReachableBelow].
 */
internal fun containerReaches(cellReachableBelow: List<List<Int>>?, hasConfig: Boolean):
        (Int, Int) -> Boolean {
    // With no cell table, removal reach falls back to plain index order.
    if (cellReachableBelow == null) return indexOrderReaches
    val cellSize = cellReachableBelow.size
    return { removerLevel, originLevel ->
        when {
            // Level `size` has no row in cellReachableBelow, so it is settled before the row
            // lookup. Content there is never reached, not even by a config remover at that same
            // level, because this check runs before the config check.
            originLevel == cellSize -> false
            // With config present, the remover at level `size` reaches every level below `size`.
            // Any other remover looks up its own row, so removerLevel must be a valid row index
            // there.
            hasConfig && removerLevel == cellSize -> true
            else -> originLevel in cellReachableBelow[removerLevel]
        }
    }
}

private fun listFoldOpToCompositionOp(op: ListFoldOp): CompositionOp = when (op) {
    ListFoldOp.PREPEND -> CompositionOp.PREPEND
    ListFoldOp.SEED -> CompositionOp.SEED
    ListFoldOp.APPEND -> CompositionOp.APPEND
}

/**
 * The last list descriptor, when the last chain link is config-authored and seeds with `RESET`;
 * otherwise `null`.
 */
private fun configResetListDescriptor(
    descriptors: List<ListDescriptor>,
    origins: List<CompositionOrigin>
): ListDescriptor? = descriptors.lastOrNull()
    ?.takeIf { origins.lastOrNull() == CompositionOrigin.Config && it.seed == SeedOp.RESET }

private fun configResetMapDescriptor(
    descriptors: List<MapDescriptor>,
    origins: List<CompositionOrigin>
): MapDescriptor? = descriptors.lastOrNull()
    ?.takeIf { origins.lastOrNull() == CompositionOrigin.Config && it.seed == SeedOp.RESET }

/** Realize a folded list as a composition value; `null` when the fold poisons. A single lone-seed
 *  descriptor is realized as a plain list instead of a composition. [reaches] is the removal-reach
 *  relation handed to the fold. */
internal fun buildListValue(
    descriptors: List<ListDescriptor>,
    origins: List<CompositionOrigin>,
    type: ResolvedList,
    hostLoc: Int,
    hostEndLoc: Int,
    reaches: (Int, Int) -> Boolean = indexOrderReaches
): EffectiveValue? {
    // The shortcut skips the fold, so no poison, window, removal or unmatched-remove data is
    // produced. The result is a plain EffectiveList rather than an EffectiveComposition, and
    // callers test `is EffectiveComposition` to pick provenance.
    if (descriptors.size == 1 && descriptors[0].isLoneSeed)
        return EffectiveList(descriptors[0].seedElements, type, hostLoc, hostEndLoc)
    val fold = foldList(descriptors, reaches)
    // Any poison found by the fold suppresses the composed value.
    if (fold.poisoned) return null
    // originIndex, removedByIndex and addedByIndex index into origins, so origins must run
    // parallel to descriptors, with the same length and order.
    val elements = fold.elements.map {
        CompositionElement(it.value,
            ElementProvenance(origins[it.originIndex], listFoldOpToCompositionOp(it.op)))
    }
    val removed = fold.removed.map {
        RemovedElement(it.value, origins[it.removedByIndex], origins[it.addedByIndex])
    }
    return EffectiveComposedList(elements, removed, type, hostLoc, hostEndLoc,
        windowClipFor(fold.window, origins), sealedBy(descriptors.map { it.seed }, origins),
        unmatchedRemoves = unmatchedRemoves(fold.noopRemoves, origins))
}

/** The fold's no-op removes, origin-mapped. Removes authored by config are left out. */
private fun unmatchedRemoves(noops: List<NoopRemove>, origins: List<CompositionOrigin>): List<UnmatchedRemove> {
    // Fast path for the common case where the fold recorded no no-op removes.
    if (noops.isEmpty()) return emptyList()
    return noops.mapNotNull { noop ->
        val origin = origins[noop.removerIndex]
        // Config-authored removes never count as unmatched. Only contribution removes are
        // reported.
        if (origin == CompositionOrigin.Config) null else UnmatchedRemove(noop.target, origin)
    }
}

/** Realize a folded map as a composition value; `null` when the fold poisons. An entry with a
 *  poison recorded in [poisons] at its path (relative to [prefix]) becomes a poisoned entry; every
 *  other entry is built clean. [reaches] is the removal-reach relation handed to the fold and, in
 *  projected form, to nested containers. */
internal fun buildMapValue(
    descriptors: List<MapDescriptor>,
    origins: List<CompositionOrigin>,
    poisons: List<LeafPoison>,
    prefix: List<PoisonPathStep>,
    type: ResolvedMap,
    hostLoc: Int,
    hostEndLoc: Int,
    reaches: (Int, Int) -> Boolean = indexOrderReaches
): EffectiveValue? {
    if (descriptors.size == 1 && descriptors[0].isLoneSeed)
        // Every plain entry is attributed to the first origin, so origins must hold at least one
        // element.
        return EffectiveMap(plainMapEntries(descriptors[0], type, origins[0]), type, hostLoc, hostEndLoc)
    val fold = foldMap(descriptors, reaches)
    if (fold.poisoned) return null
    val entries = fold.entries.map { entry ->
        val entryPath = prefix + PoisonPathStep.Key(entry.key)
        // The entry's path is the prefix plus its key. That path becomes the prefix for anything
        // nested under the entry.
        val poison = poisonAt(poisons, entryPath)
        if (poison != null) {
            PoisonedMapEntry(entry.key, poison.poison.contributors, poison.poison.detail,
                escapes = poison.poison.escapes)
        } else {
            buildCleanMapEntry(entry, origins, type, poisons, entryPath, reaches)
        }
    }
    val removed = fold.removed.map {
        RemovedEntry(it.key, origins[it.removedByIndex], origins[it.addedByIndex])
    }
    return EffectiveComposedMap(entries, removed, type, hostLoc, hostEndLoc,
        windowClipFor(fold.window, origins), sealedBy(descriptors.map { it.seed }, origins),
        unmatchedRemoves = unmatchedRemoves(fold.noopRemoves, origins))
}

/** The sealing origin: the first `restrict` link that is not config-authored, or `null`. */
private fun sealedBy(
    seeds: List<SeedOp?>,
    origins: List<CompositionOrigin>
): CompositionOrigin? = seeds.indices
    .firstOrNull { seeds[it] == SeedOp.RESTRICT && origins[it] != CompositionOrigin.Config }
    ?.let { origins[it] }

/** The fold window's floor and lock, origin-mapped; `null` when neither is set. */
private fun windowClipFor(window: FoldWindow, origins: List<CompositionOrigin>): WindowClip? {
    // A negative index means the fold set no floor (or lock). A clip is reported only when at
    // least one of the two is set.
    val floorOrigin = if (window.floorIndex >= 0) origins[window.floorIndex] else null
    val lockOrigin = if (window.lockIndex >= 0) origins[window.lockIndex] else null
    if (floorOrigin == null && lockOrigin == null) return null
    return WindowClip(floorOrigin, window.flooredCount, lockOrigin, window.clippedCount)
}

/** The poison recorded at [path], if any. */
private fun poisonAt(poisons: List<LeafPoison>, path: List<PoisonPathStep>): LeafPoison? {
    if (poisons.isEmpty()) return null
    val target = path.poisonPathKey()
    // Paths are compared through poisonPathKey. If two poisons share a key, the first listed wins.
    return poisons.firstOrNull { it.path.poisonPathKey() == target }
}

/** Builds a map entry that is clean at its key. A nested container whose fold poisons is rebuilt
 *  from a config `reset` descriptor when there is one; otherwise the entry becomes a nested
 *  container poison. */
private fun buildCleanMapEntry(
    entry: MapFoldEntry,
    origins: List<CompositionOrigin>,
    type: ResolvedMap,
    poisons: List<LeafPoison>,
    prefix: List<PoisonPathStep>,
    reaches: (Int, Int) -> Boolean
): MapCompositionEntry {
    // The value is cast to the container type its fold shape implies, so the fold shape must agree
    // with the map's value type.
    val valueType = type.value
    return when (val v = entry.value) {
        is MapValueFold.ScalarValue ->
            scalarCleanEntry(entry.key, v.value, v.originIndex, v.mentions, origins)
        is MapValueFold.ListValue -> {
            val nestedOrigins = v.originIndices.map { origins[it] }
            // The nested chain's positions stand for the outer indices listed in originIndices.
            // The outer reach relation is re-expressed on those positions before the nested fold
            // consults it.
            val nestedReaches = projectReaches(reaches, v.originIndices, consultsReaches(v.descriptors))
            val built = buildListValue(v.descriptors, nestedOrigins,
                valueType as ResolvedList, entry.key.loc, entry.key.endLoc, nestedReaches)
                ?: configResetListDescriptor(v.descriptors, nestedOrigins)?.let {
                    buildListValue(listOf(it), listOf(CompositionOrigin.Config),
                        valueType, entry.key.loc, entry.key.endLoc)
                }
            if (built == null) nestedContainerPoison(entry.key, v.fold.restrictCollision,
                v.descriptors.map { it.seed }, nestedOrigins)
            else CleanMapEntry(entry.key, built,
                if (built is EffectiveComposition) null
                else ElementProvenance(nestedOrigins[0], CompositionOp.SEED))
        }
        is MapValueFold.MapValue -> {
            val nestedOrigins = v.originIndices.map { origins[it] }
            val nestedReaches = projectReaches(reaches, v.originIndices, consultsReachesMap(v.descriptors))
            // Poisons and the entry's full path are passed down, so entries of the nested map pick
            // up poisons recorded under this key. The reset fallback below passes none.
            val built = buildMapValue(v.descriptors, nestedOrigins, poisons, prefix,
                valueType as ResolvedMap, entry.key.loc, entry.key.endLoc, nestedReaches)
                ?: configResetMapDescriptor(v.descriptors, nestedOrigins)?.let {
                    buildMapValue(listOf(it), listOf(CompositionOrigin.Config),
                        emptyList(), emptyList(), valueType, entry.key.loc, entry.key.endLoc)
                }
            if (built == null) nestedContainerPoison(entry.key, v.fold.restrictCollision,
                v.descriptors.map { it.seed }, nestedOrigins)
            else CleanMapEntry(entry.key, built,
                if (built is EffectiveComposition) null
                else ElementProvenance(nestedOrigins[0], CompositionOp.SEED))
        }
        is MapValueFold.RecordMerge ->
            CleanMapEntry(entry.key,
                buildRecordMerge(v, origins, entry.key, poisons, prefix, reaches),
                ElementProvenance(origins[v.originIndex], CompositionOp.PUT))
    }
}

private fun nestedContainerPoison(
    key: EffectiveValue,
    restrictCollision: Boolean,
    seals: List<SeedOp?>,
    origins: List<CompositionOrigin>
): PoisonedMapEntry {
    val (contributors, detail, kind) = nestedPoisonParts(restrictCollision, seals, origins)
    return PoisonedMapEntry(key, contributors, detail, kind)
}

/** Contributors, detail and kind of a nested container poison. The contributors are the
 *  non-config links carrying a seal, ordered by [compareContributorOrigin] and deduplicated. */
private fun nestedPoisonParts(
    restrictCollision: Boolean,
    seals: List<SeedOp?>,
    origins: List<CompositionOrigin>
): Triple<List<PoisonContributor>, String, PoisonKind> {
    // Sorting happens before distinct, so the contributor list does not depend on chain order. An
    // origin that sealed several links is listed once. Config links are left out, and unsealed
    // (null) links never count.
    val contributors = seals.indices
        .filter { seals[it] != null && origins[it] != CompositionOrigin.Config }
        .map { origins[it] }
        .sortedWith(::compareContributorOrigin)
        .map { origin ->
            PoisonContributor(
                nestedPoisonOriginLabel(origin),
                contributorDocumentName(origin),
                contributorLoc(origin),
                contributorEndLoc(origin))
        }
        .distinct()
    // A restrict collision gets its own detail and kind. Every other nested poison is reported as
    // a window inversion.
    return if (restrictCollision) {
        Triple(contributors, NESTED_RESTRICT_COLLISION_DETAIL, PoisonKind.StructuralRestrictCollision)
    } else {
        Triple(contributors, NESTED_WINDOW_INVERSION_DETAIL, PoisonKind.StructuralWindowInversion)
    }
}

/** Orders origins by label, then document name, then location. */
private fun compareContributorOrigin(a: CompositionOrigin, b: CompositionOrigin): Int =
    compareValuesBy(a, b,
        { nestedPoisonOriginLabel(it) }, ::contributorDocumentName, ::contributorLoc)

private fun contributorDocumentName(origin: CompositionOrigin): String = when (origin) {
    // Config has no document, so "" stands in. It is used only as an ordering key, since config
    // links never become contributors.
    CompositionOrigin.Config -> ""
    is CompositionOrigin.Contribution -> origin.documentName
}

private fun contributorLoc(origin: CompositionOrigin): Int = when (origin) {
    // -1 marks "no range" for config, the same sentinel used for rangeless values.
    CompositionOrigin.Config -> -1
    is CompositionOrigin.Contribution -> origin.loc
}

private fun contributorEndLoc(origin: CompositionOrigin): Int = when (origin) {
    CompositionOrigin.Config -> -1
    is CompositionOrigin.Contribution -> origin.endLoc
}

private fun nestedPoisonOriginLabel(origin: CompositionOrigin): String = when (origin) {
    CompositionOrigin.Config -> "config"
    is CompositionOrigin.Contribution -> origin.documentName
}

/** A surviving map key whose merged value is a record: realize it as an [EffectiveRecord], building
 *  each merged leaf through the same container builders. A leaf with a poison recorded at its path
 *  becomes a poisoned property. */
private fun buildRecordMerge(
    v: MapValueFold.RecordMerge,
    origins: List<CompositionOrigin>,
    key: EffectiveValue,
    poisons: List<LeafPoison>,
    prefix: List<PoisonPathStep>,
    reaches: (Int, Int) -> Boolean
): EffectiveRecord {
    // A record merge exists only under a record type, so the cast expects v.type to be a
    // ResolvedRecord.
    val recordType = v.type as ResolvedRecord
    val byName = recordType.properties.associateBy { it.name }
    val props = v.leaves.map { (name, fold) ->
        val leafType = byName.getValue(name).type
        // Leaf steps are distinct from Key steps, so a record leaf and a map key with the same
        // text never share a poison.
        val leafPath = prefix + PoisonPathStep.Leaf(name)
        val poison = poisonAt(poisons, leafPath)
        if (poison != null) {
            // -1 marks "no range".
            val leaf = EffectivePoison(poison.poison.contributors, poison.poison.detail, leafType,
                -1, -1, escapes = poison.poison.escapes)
            EffectiveProperty(name, leafType, leaf, Provenance.Composed, -1, -1)
        } else {
            buildRecordLeafProperty(name, leafType, fold, origins, poisons, leafPath, reaches)
        }
    }
    // The merged host spans its leaves' real name ranges; with none, the key's own span.
    val (loc, endLoc) = mergedRecordHostRange(props, key)
    // The record's own range is -1..-1; only the host range covers its leaves.
    return EffectiveRecord(props, emptyList(), recordType, -1, -1, loc, endLoc)
}

/** Bounding range of the leaves' name ranges; leaves at -1 are skipped. No real leaf → the key's
 *  own span. */
private fun mergedRecordHostRange(props: List<EffectiveProperty>, key: EffectiveValue): Pair<Int, Int> {
    // Leaves at -1 have no range and must not pull the bounds. For example, leaves at 10..14,
    // -1..-1 and 30..35 give 10..35. The min loc and max endLoc may come from different leaves.
    val real = props.filter { it.loc != -1 }
    if (real.isEmpty()) return key.loc to key.endLoc
    return real.minOf { it.loc } to real.maxOf { it.endLoc }
}

/** Builds one merged record leaf according to the shape of its fold. */
private fun buildRecordLeafProperty(
    name: String,
    leafType: ResolvedType,
    fold: MapValueFold,
    origins: List<CompositionOrigin>,
    poisons: List<LeafPoison>,
    prefix: List<PoisonPathStep>,
    reaches: (Int, Int) -> Boolean
): EffectiveProperty = when (fold) {
    is MapValueFold.ScalarValue -> {
        val origin = origins[fold.originIndex]
        // The name range comes from the winner's value only for config; see [mergedLeafNameRange].
        val (nameLoc, nameEndLoc) = mergedLeafNameRange(origin, fold.value)
        EffectiveProperty(name, leafType, fold.value, recordLeafProvenance(origin), nameLoc, nameEndLoc)
    }
    is MapValueFold.ListValue -> {
        val nestedOrigins = fold.originIndices.map { origins[it] }
        val nestedReaches = projectReaches(reaches, fold.originIndices, consultsReaches(fold.descriptors))
        val built = buildListValue(fold.descriptors, nestedOrigins, leafType as ResolvedList, -1, -1, nestedReaches)
            ?: configResetListDescriptor(fold.descriptors, nestedOrigins)?.let {
                // The fallback rebuild uses the default index-order reaches, not nestedReaches,
                // because it holds a single config descriptor.
                buildListValue(listOf(it), listOf(CompositionOrigin.Config), leafType, -1, -1)
            }
        if (built == null) nestedLeafPoisonProperty(name, leafType, fold.fold.restrictCollision,
            fold.descriptors.map { it.seed }, nestedOrigins)
        else EffectiveProperty(name, leafType, built,
            if (built is EffectiveComposition) Provenance.Composed else recordLeafProvenance(nestedOrigins[0]),
            -1, -1)
    }
    is MapValueFold.MapValue -> {
        val nestedOrigins = fold.originIndices.map { origins[it] }
        val nestedReaches = projectReaches(reaches, fold.originIndices, consultsReachesMap(fold.descriptors))
        val built = buildMapValue(fold.descriptors, nestedOrigins, poisons, prefix, leafType as ResolvedMap, -1, -1, nestedReaches)
            ?: configResetMapDescriptor(fold.descriptors, nestedOrigins)?.let {
                // As in the list case, the fallback passes no poisons or prefix, so recorded
                // poisons under this leaf do not apply to the rebuilt map.
                buildMapValue(listOf(it), listOf(CompositionOrigin.Config), emptyList(), emptyList(), leafType, -1, -1)
            }
        if (built == null) nestedLeafPoisonProperty(name, leafType, fold.fold.restrictCollision,
            fold.descriptors.map { it.seed }, nestedOrigins)
        else EffectiveProperty(name, leafType, built,
            if (built is EffectiveComposition) Provenance.Composed else recordLeafProvenance(nestedOrigins[0]),
            -1, -1)
    }
    is MapValueFold.RecordMerge -> EffectiveProperty(name, leafType,
        buildRecordMerge(fold, origins, syntheticKey(leafType), poisons, prefix, reaches),
        recordLeafProvenance(origins[fold.originIndex]), -1, -1)
}

/** A merged leaf whose nested container could not be realized: a poisoned property. */
private fun nestedLeafPoisonProperty(
    name: String,
    leafType: ResolvedType,
    restrictCollision: Boolean,
    seals: List<SeedOp?>,
    origins: List<CompositionOrigin>
): EffectiveProperty {
    val (contributors, detail, kind) = nestedPoisonParts(restrictCollision, seals, origins)
    return EffectiveProperty(name, leafType,
        EffectivePoison(contributors, detail, leafType, -1, -1, kind),
        Provenance.Composed, -1, -1)
}

/** An empty stand-in key for a record merged below a record leaf; it has no range (-1/-1). */
private fun syntheticKey(type: ResolvedType): EffectiveValue =
    EffectiveList(emptyList(), type, -1, -1)

/** The merged leaf's name range: the winner value's range for config, otherwise -1/-1. */
private fun mergedLeafNameRange(origin: CompositionOrigin, value: EffectiveValue): Pair<Int, Int> =
    if (origin == CompositionOrigin.Config) value.loc to value.endLoc else -1 to -1

/** Provenance of a record leaf: Config for config; UserDefault for a scoped contribution;
 *  Composed for a contribution without a scope. */
private fun recordLeafProvenance(origin: CompositionOrigin): Provenance = when (origin) {
    CompositionOrigin.Config -> Provenance.Config
    is CompositionOrigin.Contribution -> {
        val scope = origin.scope
        if (scope != null) {
            // Only a contribution with a scope is a user default, and it carries that
            // contribution's document, range and layer.
            Provenance.UserDefault(scope, origin.documentName, origin.loc, origin.endLoc, origin.layer)
        } else Provenance.Composed
    }
}

/** A clean scalar entry: the winning value with the winner's op, plus the other mentions split
 *  into those that override with a different value and those that agree with it. */
private fun scalarCleanEntry(
    key: EffectiveValue,
    winnerValue: EffectiveValue,
    winnerIndex: Int,
    mentions: List<ScalarMention>,
    origins: List<CompositionOrigin>
): CleanMapEntry {
    // Precondition: the winner's index appears among the mentions. `first` throws if it does not.
    val winnerMention = mentions.first { it.originIndex == winnerIndex }
    // A winner that came from a seed is reported as SEED, and any other winner as PUT.
    val op = if (winnerMention.fromSeed) CompositionOp.SEED else CompositionOp.PUT
    val others = mentions.filter { it.originIndex != winnerIndex }
    // Mentions other than the winner, bucketed by exact `valueEquals` against the winning value,
    // keeping contribution order.
    val (agreeing, differing) = others.partition { valueEquals(it.value, winnerValue) }
    // Mentions whose value differs from the winner are overrides; those equal to it are
    // agreements. Contribution order is kept in both.
    val overrides = differing.map { origins[it.originIndex] }
    val agrees = agreeing.map { origins[it.originIndex] }
    return CleanMapEntry(key, winnerValue, ElementProvenance(origins[winnerIndex], op), overrides, agrees)
}

/**
 * A lone [MapDescriptor] seed realized as plain entries, each value taken straight from its
 * contribution.
 */
private fun plainMapEntries(
    descriptor: MapDescriptor,
    type: ResolvedMap,
    origin: CompositionOrigin
): List<EffectiveMapEntry> = descriptor.seedEntries.map { (k, v) ->
    EffectiveMapEntry(k, plainContributionValue(v, type.value, origin), k.loc, entryEnd(k, v))
}

/** The end of the range one entry covers: the later of its key's and its value's ends. */
private fun entryEnd(key: EffectiveValue, value: MapValueContribution): Int = maxOf(key.endLoc, value.endLoc)

/** The effective value of a single map-value contribution. A union value unwraps to its inner
 *  contribution under the branch type; nested containers fold as singleton chains. */
private fun plainContributionValue(
    c: MapValueContribution,
    valueType: ResolvedType,
    origin: CompositionOrigin
): EffectiveValue = when (c) {
    is MapValueContribution.Scalar -> c.value
    is MapValueContribution.UnionValue -> plainContributionValue(c.inner, c.branch, origin)
    // A nested container folds as a chain of one; if that poisons, an empty container stands in.
    is MapValueContribution.NestedList -> buildListValue(
        listOf(c.descriptor), listOf(origin), valueType as ResolvedList, c.loc, c.endLoc)
        ?: EffectiveList(emptyList(), valueType, c.loc, c.endLoc)
    is MapValueContribution.NestedMap -> buildMapValue(
        listOf(c.descriptor), listOf(origin), emptyList(), emptyList(),
        valueType as ResolvedMap, c.loc, c.endLoc)
        ?: EffectiveMap(emptyList(), valueType, c.loc, c.endLoc)
    is MapValueContribution.NestedRecord -> plainRecordValue(c, valueType as ResolvedRecord, origin)
}

/** A nested record's un-merged leaves: each keeps its own value, the origin's record-leaf
 *  provenance and its own name range. */
private fun plainRecordValue(
    c: MapValueContribution.NestedRecord,
    recordType: ResolvedRecord,
    origin: CompositionOrigin
): EffectiveRecord {
    val byName = recordType.properties.associateBy { it.name }
    val props = c.leaves.map { leaf ->
        val leafType = byName.getValue(leaf.name).type
        // Every leaf of an un-merged record shares the record's single origin and keeps its own
        // name range.
        EffectiveProperty(leaf.name, leafType, plainContributionValue(leaf.contribution, leafType, origin),
            recordLeafProvenance(origin), leaf.nameLoc, leaf.nameEndLoc)
    }
    return EffectiveRecord(props, emptyList(), recordType, -1, -1, c.loc, c.endLoc)
}
