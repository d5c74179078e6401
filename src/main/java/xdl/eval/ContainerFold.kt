package xdl.eval

/**
 * Reachability predicate for a fold: `true` iff the remover level (first
 * argument) reaches the origin level (second argument).
 */
typealias Reaches = (Int, Int) -> Boolean

/** Default reachability: a level reaches every level with a lower index. */
val indexOrderReaches: Reaches = { removerLevel, originLevel ->
    originLevel < removerLevel
}

/** Minimum number of present keys a sequence needs to contribute order edges. */
const val KEYS_PER_ORDER_EDGE = 2

/**
 * Reachability from an explicit list of the levels reachable below each level.
 * `null` falls back to [indexOrderReaches].
 */
fun reachesOf(reachableBelow: List<List<Int>>?): Reaches =
    if (reachableBelow == null) indexOrderReaches else
        { r, o -> reachableBelow[r].contains(o) }

/**
 * Projects [outer] onto a nested fold whose levels map to outer levels through
 * [originIndices]. When the nested fold never consults reachability ([needed]
 * is false), index order is used instead.
 */
fun projectReaches(outer: Reaches, originIndices: List<Int>, needed: Boolean): Reaches =
    if (!needed) indexOrderReaches else
        { nestedRemover, nestedOrigin -> outer(originIndices[nestedRemover], originIndices[nestedOrigin]) }

fun hasRemoves(descs: List<ListDescriptor>): Boolean = descs.any { it.remove.isNotEmpty() }
fun hasSeals(descs: List<ListDescriptor>): Boolean =
    descs.any { it.seed == SeedOp.RESET || it.seed == SeedOp.RESTRICT }
fun hasSealsMap(descs: List<MapDescriptor>): Boolean =
    descs.any { it.seed == SeedOp.RESET || it.seed == SeedOp.RESTRICT }

/** True iff the list fold must consult its reachability: a remove or a reset/restrict seal. */
fun consultsReaches(descriptors: List<ListDescriptor>): Boolean = hasRemoves(descriptors) || hasSeals(descriptors)

/**
 * True iff the map fold must consult its reachability: a remove, a reset/restrict
 * seal, several seed entries, puts or sort keys, or a nested value that does.
 */
fun consultsReachesMap(descriptors: List<MapDescriptor>): Boolean =
    descriptors.any { d ->
        !(d.removeKeys.isEmpty() && d.seed != SeedOp.RESET && d.seed != SeedOp.RESTRICT &&
            d.seedEntries.size < 2 && d.put.size < 2 && d.sortKeys.size < 2 &&
            !d.seedEntries.any { consultsReachesInValue(it.second) } &&
            !d.put.any { consultsReachesInValue(it.second) })
    }

/**
 * A nested list consults reachability under the same rule as consultsReaches.
 */
private fun consultsReachesInValue(c: MapValueContribution): Boolean = when (c) {
    is MapValueContribution.Scalar -> false
    is MapValueContribution.NestedList ->
        c.descriptor.remove.isNotEmpty() ||
            c.descriptor.seed == SeedOp.RESET || c.descriptor.seed == SeedOp.RESTRICT
    is MapValueContribution.NestedMap -> consultsReachesMap(listOf(c.descriptor))
    is MapValueContribution.NestedRecord -> c.leaves.any { consultsReachesInValue(it.contribution) }
    is MapValueContribution.UnionValue -> consultsReachesInValue(c.inner)
}

/**
 * Computes the seal window over `[0, size)`.
 *
 * Two restricts where the upper reaches the lower but their payloads disagree
 * give [SealVerdict.RESTRICT_COLLISION]; a reset reaching a restrict gives
 * [SealVerdict.WINDOW_INVERSION]. Otherwise a level is excluded when a reset
 * reaches it or it reaches a restrict; the floor is the greatest reaching reset
 * and the lock the least reached restrict.
 */
fun sealWindowOf(
    size: Int, seedAt: (Int) -> SeedOp?, payloadsAgree: (Int, Int) -> Boolean, reaches: Reaches,
): SealWindow {
    var resets: MutableList<Int>? = null
    var restricts: MutableList<Int>? = null
    for (i in 0 until size) when (seedAt(i)) {
        SeedOp.RESET -> (resets ?: ArrayList<Int>(2).also { resets = it }).add(i)
        SeedOp.RESTRICT -> (restricts ?: ArrayList<Int>(2).also { restricts = it }).add(i)
        SeedOp.SEED, null -> {}
    }
    val rs = resets
    val ts = restricts
    // Without any reset or restrict nothing can be excluded, so the window stays open.
    if (rs == null && ts == null) return SealWindow.OPEN
    // Restrict pair where the upper reaches the lower with a different payload.
    if (ts != null) for (a in ts.indices) for (b in ts.indices) {
        if (a == b) continue
        val upper = ts[a]
        val lower = ts[b]
        if (reaches(upper, lower) && !payloadsAgree(lower, upper)) {
            return SealWindow(null, FoldWindow.OPEN, SealVerdict.RESTRICT_COLLISION, lower, upper)
        }
    }
    // Cross pair inverted — see [SealVerdict.WINDOW_INVERSION].
    if (rs != null && ts != null) for (r in rs) for (t in ts)
        // A reset that reaches a restrict would exclude the very level that locks the window. That
        // is reported as an inversion with the restrict first and the reset second.
        if (reaches(r, t)) return SealWindow(null, FoldWindow.OPEN, SealVerdict.WINDOW_INVERSION, t, r)
    var clip: BooleanArray? = null
    var floor = -1
    var nFloor = 0
    var lock = -1
    var nLock = 0
    for (i in 0 until size) {
        var floored = false
        // A level is floored when any reset reaches it. Under index order a reset does not reach
        // itself, so the reset level stays inside the window. Example: seeds [SEED, RESET, null,
        // null] exclude only level 0, with floor 1 and nFloor 1.
        if (rs != null) for (r in rs) if (reaches(r, i)) { floored = true; if (r > floor) floor = r }
        var clipped = false
        // A level is clipped when it reaches a restrict, so levels above a restrict are excluded
        // and the restrict itself stays. Example: a restrict at 1 among 4 levels clips 2 and 3,
        // with lock 1 and nLock 2.
        if (ts != null) for (t in ts) if (reaches(i, t)) {
            clipped = true
            if (lock < 0 || t < lock) lock = t
        }
        if (floored) nFloor++
        if (clipped) nLock++
        if (floored || clipped) (clip ?: BooleanArray(size).also { clip = it })[i] = true
    }
    // When seals exist but exclude no level, the result is still OPEN and the computed floor and
    // lock are discarded.
    val excluded = clip ?: return SealWindow.OPEN
    return SealWindow(excluded, FoldWindow(floor, nFloor, lock, nLock), SealVerdict.CLEAN, -1, -1)
}

fun foldList(
    descriptors: List<ListDescriptor>,
    reaches: Reaches = indexOrderReaches,
): ListFoldResult {
    if (descriptors.isEmpty()) return ListFoldResult.EMPTY
    val window = if (!hasSeals(descriptors)) SealWindow.OPEN
        else sealWindowOf(descriptors.size, { descriptors[it].seed }, { a, b ->
            sameElements(descriptors[a].seedElements, descriptors[b].seedElements)
        }, reaches)
    when (window.verdict) {
        SealVerdict.RESTRICT_COLLISION -> return ListFoldResult.RESTRICT_COLLISION
        SealVerdict.WINDOW_INVERSION -> return ListFoldResult.POISONED
        SealVerdict.CLEAN -> {}
    }
    // The last seeding level inside the window provides the seed elements.
    val seedDescriptor = descriptors.indices.lastOrNull { window.includes(it) && descriptors[it].seed != null }
    val seed = seedDescriptor?.let { descriptors[it].seedElements }.orEmpty()
    // Prepends from later levels come first; appends keep level order.
    val prepended = buildList {
        for (i in descriptors.indices.reversed()) {
            if (window.includes(i)) for (v in descriptors[i].prepend) add(ListElement(v, i, ListFoldOp.PREPEND))
        }
    }
    // When seedDescriptor is null the seed is empty, so the -1 is never stored.
    val seeded = seed.map { ListElement(it, seedDescriptor ?: -1, ListFoldOp.SEED) }
    val appended = buildList {
        for (i in descriptors.indices) {
            if (window.includes(i)) {
                for (v in descriptors[i].append) add(ListElement(v, i, ListFoldOp.APPEND))
            }
        }
    }
    val persisted = ArrayList<ListElement>(prepended.size + seeded.size + appended.size).apply {
        addAll(prepended); addAll(seeded); addAll(appended)
    }

    val removed = ArrayList<RemovedListElement>()
    val noopRemovals = ArrayList<NoopRemove>()
    // A remove drops every equal element whose origin level the remover reaches.
    for (i in descriptors.indices) {
        if (!window.includes(i)) continue // clipped level issues no remove
        val d = descriptors[i]
        for (target in d.remove) {
            // Matches against the current list, so an element already dropped by an earlier remove
            // cannot be matched again. Under index order a level never removes its own prepends or
            // appends.
            val match = persisted.filter { reaches(i, it.originIndex) && writtenValueEquals(it.value, target) }
            if (match.isEmpty()) {
                // Config removes that match nothing are not reported.
                if (!d.isConfigDescriptor) noopRemovals.add(NoopRemove(i, target))
                continue
            }
            for (hit in match) {
                // Removes the first element equal to `hit`. Identical duplicates are each in
                // `match`, so all of them go.
                persisted.remove(hit)
                removed.add(RemovedListElement(hit.value, hit.originIndex, i))
            }
        }
    }

    return ListFoldResult(
        poisoned = false,
        elements = persisted,
        removed = removed,
        noopRemoves = noopRemovals,
        window = window.clip,
    )
}

/**
 * Map fold: levels contribute key mentions (seed entries and puts), removes
 * drop reachable equal keys, and the surviving keys are ordered by
 * [resolveMapEntryOrder]. Each key's value folds from all its surviving mentions.
 */
fun foldMap(
    descriptors: List<MapDescriptor>,
    reaches: Reaches = indexOrderReaches,
): MapFoldResult {
    if (descriptors.isEmpty()) return MapFoldResult.EMPTY
    val window = if (!hasSealsMap(descriptors)) SealWindow.OPEN
        else sealWindowOf(descriptors.size, { descriptors[it].seed }, { a, b ->
            mapEntriesEqual(descriptors[a].seedEntries, descriptors[b].seedEntries)
        }, reaches)
    when (window.verdict) {
        SealVerdict.RESTRICT_COLLISION -> return MapFoldResult.RESTRICT_COLLISION
        SealVerdict.WINDOW_INVERSION -> return MapFoldResult.POISONED
        SealVerdict.CLEAN -> {}
    }
    val seedIndex = descriptors.indices.lastOrNull { window.includes(it) && descriptors[it].seed != null }
    val mentions = ArrayList<Mention>()
    for (i in descriptors.indices) {
        if (!window.includes(i)) continue // clipped level issues nothing
        // Only the applied seed level's entries become mentions. Other seed levels supply key
        // order alone, further below.
        if (i == seedIndex) for (e in descriptors[i].seedEntries) mentions += Mention(e.first, e.second, i, true)
        for (e in descriptors[i].put) mentions += Mention(e.first, e.second, i, false)
    }

    // First-written representative per key identity, in first-mention order.
    val firstByIdentity = LinkedHashMap<Any, EffectiveValue>()
    // getOrPut keeps the first written key for each identity, including keys that are later
    // removed.
    for (m in mentions) firstByIdentity.getOrPut(valueKey(m.key)) { m.key }

    val removedSidecar = ArrayList<RemovedMapEntry>()
    val noopRemovals = ArrayList<NoopRemove>()
    val survivors: MutableList<Mention> = mentions.toMutableList()
    for (i in descriptors.indices) {
        if (!window.includes(i)) continue // clipped level issues no remove
        for (target in descriptors[i].removeKeys) {
            val match = survivors.filter { reaches(i, it.originIndex) && valueEquals(it.key, target) }
            if (match.isEmpty()) {
                // Config removes that match nothing are not reported.
                if (!descriptors[i].isConfigDescriptor) noopRemovals.add(NoopRemove(i, target))
                continue
            }
            for (hit in match) {
                survivors.remove(hit)
                removedSidecar.add(RemovedMapEntry(hit.key, hit.originIndex, i))
            }
        }
    }

    val activeByIdentity = survivors.groupBy { valueKey(it.key) }
    val sortSequences = ArrayList<Pair<Int, List<Any>>>()
    val noopSorts = ArrayList<NoopSort>()
    for (i in descriptors.indices) {
        if (!window.includes(i) || descriptors[i].sortKeys.isEmpty()) continue
        val present = ArrayList<Any>()
        for (k in descriptors[i].sortKeys) {
            val identity = valueKey(k)
            // The test is against all keys ever mentioned, so sorting a key that was removed is
            // not reported as a noop. Only keys that survived enter the sequence.
            if (!firstByIdentity.containsKey(identity)) {
                if (!descriptors[i].isConfigDescriptor) noopSorts.add(NoopSort(i, k))
                continue
            }
            if (identity in activeByIdentity && identity !in present) present.add(identity)
        }
        // Fewer than two present keys give no ordered pair, so the sequence is dropped.
        if (present.size >= KEYS_PER_ORDER_EDGE) sortSequences.add(i to present)
    }
    // Seeds of levels other than the applied seed still contribute their key order.
    val seedSequences = ArrayList<Pair<Int, List<Any>>>()
    for (i in descriptors.indices) {
        // The applied seed level is skipped because its entries already yield edges as a seed
        // group of survivors.
        if (!window.includes(i) || i == seedIndex || descriptors[i].seed == null) continue
        val present = ArrayList<Any>()
        for (e in descriptors[i].seedEntries) {
            val identity = valueKey(e.first)
            if (identity in activeByIdentity && identity !in present) present.add(identity)
        }
        if (present.size >= KEYS_PER_ORDER_EDGE) seedSequences.add(i to present)
    }
    // Surviving keys in first-mention order. This is the topological tie-break and the result when
    // no edges exist.
    val insertionOrder = firstByIdentity.keys.filter { it in activeByIdentity }
    val ordering = resolveMapEntryOrder(survivors, seedSequences, sortSequences, reaches, insertionOrder)

    val entries = ArrayList<MapFoldEntry>()
    for (keyId in ordering.order) {
        val group = activeByIdentity[keyId] ?: continue
        entries.add(MapFoldEntry(firstByIdentity.getValue(keyId), foldValueCell(group, reaches)))
    }
    val orderConflict = ordering.conflict?.let { rawConflict ->
        MapOrderConflict(rawConflict.cycle.map {
            MapOrderCycleEdge(it.origin, firstByIdentity.getValue(it.before), firstByIdentity.getValue(it.after))
        })
    }
    return MapFoldResult(
        poisoned = false,
        entries = entries,
        removed = removedSidecar,
        noopRemoves = noopRemovals,
        window = window.clip,
        orderConflict = orderConflict,
        noopSorts = noopSorts,
    )
}

private fun foldValueCell(
    cellMentions: List<Mention>,
    reaches: Reaches,
): MapValueFold {
    return foldContributions(
        cellMentions.map { ValueMention(it.contribution, it.originIndex, it.fromSeed) }, reaches,
    )
}

/**
 * Folds the mentions of one value to a single value. The mention from the
 * highest level decides the kind: scalars keep it as the value, unions fold the
 * mentions on its branch, nested lists and maps fold their descriptors in level
 * order, and records fold leaf by leaf.
 */
private fun foldContributions(
    mentions: List<ValueMention>,
    reaches: Reaches,
): MapValueFold {
    // Mentions are never empty here: each key group, union branch and record leaf holds at least
    // one. On equal origins the first mention wins.
    val dominant = mentions.maxBy { it.originIndex }
    return when (val top = dominant.contribution) {
        is MapValueContribution.Scalar -> {
            val all = mentions.map {
                // Every mention must carry the dominant's kind, otherwise the cast throws
                // ClassCastException.
                ScalarMention((it.contribution as MapValueContribution.Scalar).value, it.originIndex, it.fromSeed)
            }
            MapValueFold.ScalarValue(top.value, dominant.originIndex, all)
        }
        is MapValueContribution.UnionValue -> {
            val branch = top.branch
            // Mentions on other branches are discarded. The dominant mention is always on the
            // branch.
            val onBranch = mentions.filter { (it.contribution as MapValueContribution.UnionValue).branch == branch }
            foldContributions(
                onBranch.map {
                    ValueMention((it.contribution as MapValueContribution.UnionValue).inner, it.originIndex, it.fromSeed)
                },
                reaches,
            )
        }
        is MapValueContribution.NestedList -> {
            // Sorting aligns nested level k with originIndices[k] for projectReaches. The sort is
            // stable, so a level's seed mention stays ahead of its put.
            val sortedNestedLists = mentions.sortedBy { it.originIndex }
            val descs = sortedNestedLists.map { (it.contribution as MapValueContribution.NestedList).descriptor }
            val originIndices = sortedNestedLists.map { it.originIndex }
            val nestedReaches = projectReaches(reaches, originIndices, consultsReaches(descs))
            MapValueFold.ListValue(foldList(descs, nestedReaches), descs, originIndices)
        }
        is MapValueContribution.NestedMap -> {
            val sortedNestedMaps = mentions.sortedBy { it.originIndex }
            val descs = sortedNestedMaps.map { (it.contribution as MapValueContribution.NestedMap).descriptor }
            val originIndices = sortedNestedMaps.map { it.originIndex }
            val nestedReaches = projectReaches(reaches, originIndices, consultsReachesMap(descs))
            MapValueFold.MapValue(foldMap(descs, nestedReaches), descs, originIndices)
        }
        is MapValueContribution.NestedRecord ->
            foldRecordValue(top.type, mentions, reaches)
    }
}

private fun foldRecordValue(
    type: ResolvedType,
    mentions: List<ValueMention>,
    reaches: Reaches,
): MapValueFold.RecordMerge {
    // Leaf names in first-seen order; each leaf folds the last contribution of
    // that name from every mention.
    val names = LinkedHashSet<String>()
    for (m in mentions) for (p in (m.contribution as MapValueContribution.NestedRecord).leaves) names.add(p.name)
    val leaves = names.map { name ->
        val hits = mentions.mapNotNull { m ->
            val rec = m.contribution as MapValueContribution.NestedRecord
            // When one mention repeats a leaf name, only its last contribution counts.
            rec.leaves.lastOrNull { it.name == name }?.let { ValueMention(it.contribution, m.originIndex, m.fromSeed) }
        }
        name to foldContributions(hits, reaches)
    }
    // The merged record takes the highest origin among its mentions.
    return MapValueFold.RecordMerge(type, leaves, mentions.maxOf { it.originIndex })
}

/** Calls [action] for every pair of elements where the first precedes the second in [sequence]. */
inline fun <T> forEachOrderedPair(sequence: List<T>, action: (T, T) -> Unit) {
    for (i in sequence.indices) for (j in i + 1 until sequence.size) action(sequence[i], sequence[j])
}

/** True iff [to] is reachable from [from] in [successors] (or equal to it). */
fun precedes(successors: Map<Any, Set<Any>>, from: Any, to: Any): Boolean {
    if (from == to) return true
    val pending = ArrayDeque<Any>().apply { addLast(from) }
    val hit = HashSet<Any>()
    while (pending.isNotEmpty()) {
        val k = pending.removeLast()
        // Skips nodes already expanded, which keeps the walk finite on shared or cyclic
        // successors.
        if (!hit.add(k)) continue
        if (k == to) return true
        successors[k]?.forEach { pending.addLast(it) }
    }
    return false
}

/**
 * Orders the surviving map keys. Order edges come from the key order within each
 * (level, seed) group and from the seed and sort sequences; edges are accepted
 * from the highest origin down, skipping any that would close a cycle. A skipped
 * edge whose cycle involves an edge from an incomparable origin is reported as
 * the conflict. The accepted graph is then sorted topologically, breaking ties
 * by insertion order.
 */
private fun resolveMapEntryOrder(
    survivors: List<Mention>,
    seedSequences: List<Pair<Int, List<Any>>>,
    sortSequences: List<Pair<Int, List<Any>>>,
    reaches: Reaches,
    insertionFallback: List<Any>,
): MapOrdering {
    val payloadSequences = LinkedHashMap<Pair<Int, Boolean>, MutableList<Any>>()
    for (mention in survivors) {
        // Seed entries and puts of the same level form separate groups, so no order edge links a
        // level's seed keys to its own put keys.
        val keys = payloadSequences.getOrPut(mention.originIndex to mention.fromSeed) { ArrayList() }
        val keyId = valueKey(mention.key)
        if (!keys.contains(keyId)) keys.add(keyId)
    }

    val edges = ArrayList<OrderEdge>()
    var seq = 0
    for ((group, keys) in payloadSequences) {
        forEachOrderedPair(keys) { before, after -> edges.add(OrderEdge(before, after, group.first, seq++)) }
    }
    for ((origin, keys) in seedSequences + sortSequences) {
        forEachOrderedPair(keys) { before, after -> edges.add(OrderEdge(before, after, origin, seq++)) }
    }
    if (edges.isEmpty()) return MapOrdering(insertionFallback, null)

    // Highest origin first, and within one origin the order in which edges were generated.
    // Acceptance is first-come, so this order decides which level's ordering survives a clash.
    edges.sortWith(compareByDescending<OrderEdge> { it.origin }.thenBy { it.sequence })

    val successors = HashMap<Any, LinkedHashSet<Any>>()
    val accepted = ArrayList<OrderEdge>()
    var conflict: RawOrderConflict? = null
    // Equal origins count as comparable.
    fun incomparable(firstOrigin: Int, secondOrigin: Int) =
        firstOrigin != secondOrigin && !reaches(firstOrigin, secondOrigin) && !reaches(secondOrigin, firstOrigin)
    // Shortest path of accepted edges from src to dst, empty if there is none.
    fun acceptedPath(src: Any, dst: Any): List<OrderEdge> {
        if (src == dst) return emptyList()
        val adjacency = HashMap<Any, MutableList<OrderEdge>>()
        for (e in accepted) adjacency.getOrPut(e.from) { ArrayList() }.add(e)
        val arrivedBy = HashMap<Any, OrderEdge>()
        val queue = ArrayDeque<Any>().apply { addLast(src) }
        val visited = HashSet<Any>().apply { add(src) }
        while (queue.isNotEmpty()) {
            val node = queue.removeFirst()
            if (node == dst) break
            for (e in adjacency[node].orEmpty()) {
                if (visited.add(e.to)) {
                    arrivedBy[e.to] = e
                    queue.addLast(e.to)
                }
            }
        }
        val path = ArrayList<OrderEdge>()
        var cur = dst
        while (cur != src) {
            // Without an arrival edge dst is unreachable, and the path is empty.
            val e = arrivedBy[cur] ?: return emptyList()
            path.add(e)
            cur = e.from
        }
        path.reverse()
        return path
    }
    for (edge in edges) {
        if (edge.from == edge.to) continue
        val fromSuccessors = successors.getOrPut(edge.from) { LinkedHashSet() }
        if (fromSuccessors.contains(edge.to)) continue
        // The edge from→to would close a cycle when `to` already precedes `from` through accepted
        // edges. Because edges arrive highest origin first, the higher level's order wins and this
        // edge is dropped.
        if (precedes(successors, edge.to, edge.from)) {
            if (conflict == null) {
                // Only the first skipped edge can become the conflict. It is reported only when
                // some accepted edge from an origin incomparable to this one lies on the cycle,
                // running from edge.to to other.from and from other.to back to edge.from. A cycle
                // made only of comparable origins is a plain override and is dropped silently.
                val partner = accepted.firstOrNull { other ->
                    incomparable(edge.origin, other.origin) &&
                        precedes(successors, edge.to, other.from) &&
                        precedes(successors, other.to, edge.from)
                }
                if (partner != null) {
                    val cycleEdges = buildList {
                        add(edge)
                        // acceptedPath returns empty when its ends are equal, so a partner
                        // directly adjacent to the edge adds no path edges.
                        addAll(acceptedPath(edge.to, partner.from))
                        add(partner)
                        addAll(acceptedPath(partner.to, edge.from))
                    }
                    // Start the reported cycle at the key inserted first.
                    val startAt = cycleEdges.indices.minByOrNull { insertionFallback.indexOf(cycleEdges[it].from) } ?: 0
                    val rotated = cycleEdges.subList(startAt, cycleEdges.size) + cycleEdges.subList(0, startAt)
                    conflict = RawOrderConflict(rotated.map { RawCycleEdge(it.origin, it.from, it.to) })
                }
            }
            continue
        }
        fromSuccessors.add(edge.to)
        accepted.add(edge)
    }

    val inDegree = HashMap<Any, Int>()
    // Every surviving key starts at zero, so keys without edges still get emitted.
    for (keyId in insertionFallback) inDegree[keyId] = 0
    for ((_, targets) in successors) {
        for (target in targets) inDegree[target] = (inDegree[target] ?: 0) + 1
    }
    val pos = HashMap<Any, Int>()
    insertionFallback.forEachIndexed { i, k -> pos[k] = i }
    val ready = insertionFallback.filterTo(ArrayList()) { inDegree.getValue(it) == 0 }
    val result = ArrayList<Any>(insertionFallback.size)
    while (ready.isNotEmpty()) {
        // Among ready keys the earliest inserted goes first. The accepted graph is acyclic, so
        // every key is emitted.
        val next = ready.minBy { pos.getValue(it) }
        ready.remove(next)
        result.add(next)
        successors[next]?.forEach { successor ->
            val remaining = inDegree.getValue(successor) - 1
            inDegree[successor] = remaining
            if (remaining == 0) ready.add(successor)
        }
    }
    return MapOrdering(result, conflict)
}
