package xdl.defaults

import xdl.eval.ContainerOrigin
import xdl.eval.EffectivePrimitive
import xdl.eval.EffectiveValue
import xdl.eval.ContainerPoison
import xdl.eval.LeafPoison
import xdl.eval.ListComposedCell
import xdl.eval.ListDescriptor
import xdl.eval.MapComposedCell
import xdl.eval.MapDescriptor
import xdl.eval.MapOrderCycleStep
import xdl.eval.MapOrderPoison
import xdl.eval.ListFoldResult
import xdl.eval.MapFoldResult
import xdl.eval.MapValueFold
import xdl.eval.PoisonContributor
import xdl.eval.PoisonPathStep
import xdl.eval.ScopeKey
import xdl.eval.SeedOp
import xdl.eval.foldList
import xdl.eval.foldMap
import xdl.eval.mapEntriesEqual
import xdl.eval.reachesOf
import xdl.eval.renderPrimitiveLiteral
import xdl.eval.sameElements
import xdl.eval.valueKey

/**
 * Composes the contributions to one list or map cell. Contributions are folded lowest first:
 * by layer precedence, then by authority within a layer (a contributor after those it is above),
 * then per contributor by plane (Written last) and rank (lower rank later, since it wins). A level
 * reaches (may remove or reseal) the levels of lower layers, of contributors it is above, and its
 * own contributor's earlier levels; incomparable contributors do not reach each other, and where
 * they seed or set different values the cell, or the map entry, is poisoned.
 */
internal object ContainerCellComposer {
    /** One contribution to a container cell, with where it stands and where it was written. */
    data class ContainerPoint<D>(
        val layer: LayerId,
        val contributor: ContributorId,
        val rank: Int,
        val descriptor: D,
        val documentName: String,
        val loc: Int,
        val endLoc: Int,
        val label: String,
        val scope: ScopeKey,
        val plane: Plane = Plane.Written,
        val displayOrigin: ContainerOrigin? = null,
        val inheritedFrom: Any? = null,
        val inheritedLevel: Int = 0,
    )

    /**
     * The fold level of each of [count] entries: its index without [reachableBelow]; otherwise one
     * above the highest level among the entries it reaches, so entries that reach nothing are 0.
     */
    fun levels(count: Int, reachableBelow: List<List<Int>>?): IntArray {
        if (reachableBelow == null) return IntArray(count) { it }
        val out = IntArray(count) { -1 }
        fun level(i: Int): Int {
            if (out[i] < 0) out[i] = (reachableBelow[i].maxOfOrNull { level(it) } ?: -1) + 1
            return out[i]
        }
        for (i in 0 until count) level(i)
        return out
    }

    fun resolveList(points: List<ContainerPoint<ListDescriptor>>, layers: Layers, authority: AuthorityOrder): ListComposedCell {
        val ordered = order(points, layers, authority)
        val below = reachableBelow(ordered, layers, authority)
        val descriptors = ordered.map { it.descriptor }
        val origins = ordered.map(::origin)
        val fold = foldList(descriptors, reachesOf(below))
        val poison = if (fold.poisoned) poison(ordered, sealDetail(fold.restrictCollision))
        else seedConflict(ordered, below) { a, b -> sameElements(a.seedElements, b.seedElements) }
        return if (poison == null) ListComposedCell(origins, descriptors, fold, null, below)
        else ListComposedCell(emptyList(), emptyList(), fold.takeIf { it.poisoned } ?: ListFoldResult.POISONED, poison, below, origins, descriptors)
    }

    fun resolveMap(points: List<ContainerPoint<MapDescriptor>>, layers: Layers, authority: AuthorityOrder): MapComposedCell {
        val ordered = order(points, layers, authority)
        val below = reachableBelow(ordered, layers, authority)
        val descriptors = ordered.map { it.descriptor }
        val origins = ordered.map(::origin)
        val fold = foldMap(descriptors, reachesOf(below))
        val poison = if (fold.poisoned) poison(ordered, sealDetail(fold.restrictCollision))
        else seedConflict(ordered, below) { a, b -> mapEntriesEqual(a.seedEntries, b.seedEntries) }
        if (poison != null) return MapComposedCell(emptyList(), emptyList(), fold.takeIf { it.poisoned } ?: MapFoldResult.POISONED, poison, emptyList(), below, poisonedOrigins = origins, poisonedDescriptors = descriptors)
        val leafPoisons = fold.entries.mapNotNull { entry ->
            val scalar = entry.value as? MapValueFold.ScalarValue ?: return@mapNotNull null
            // The mentions of the winning value that nothing above them overrides.
            val top = scalar.mentions.filter { m -> scalar.mentions.none { o -> m.originIndex in below[o.originIndex] } }
            if (top.map { valueKey(it.value) }.distinct().size < 2) null
            else LeafPoison(
                listOf(PoisonPathStep.Key(entry.key)),
                poison(top.map { ordered[it.originIndex] }, INCOMPARABLE_DETAIL, top.map { render(it.value) }),
            )
        }
        val orderPoisons = listOfNotNull(fold.orderConflict?.let { conflict ->
            val first = ordered[conflict.cycle.first().origin]
            MapOrderPoison(
                conflict.cycle.map { MapOrderCycleStep(contributor(ordered[it.origin]), it.before, it.after) },
                first.documentName, first.loc, first.endLoc,
            )
        })
        return MapComposedCell(origins, descriptors, fold, null, leafPoisons, below, orderPoisons)
    }

    /** Points from lowest to highest fold level. */
    private fun <D> order(points: List<ContainerPoint<D>>, layers: Layers, authority: AuthorityOrder): List<ContainerPoint<D>> {
        val out = ArrayList<ContainerPoint<D>>(points.size)
        for ((_, inLayer) in points.groupBy { layers.precedence(it.layer) }.toSortedMap()) {
            // Contributors in a linear extension of the authority order: each after those it is above.
            val remaining = inLayer.map { it.contributor }.distinct().toMutableList()
            while (remaining.isNotEmpty()) {
                val next = remaining.first { c -> remaining.none { d -> authority.compare(c, d) == Authority.ABOVE } }
                remaining.remove(next)
                out += inLayer.filter { it.contributor == next }
                    .sortedWith(compareByDescending<ContainerPoint<D>> { it.plane.ordinal }.thenByDescending { it.rank })
            }
        }
        return out
    }

    /** For each level, the lower levels it reaches. */
    private fun <D> reachableBelow(ordered: List<ContainerPoint<D>>, layers: Layers, authority: AuthorityOrder): List<List<Int>> =
        ordered.indices.map { i ->
            val p = ordered[i]
            (0 until i).filter { j ->
                val q = ordered[j]
                layers.precedence(q.layer) < layers.precedence(p.layer) || q.contributor == p.contributor ||
                    authority.compare(p.contributor, q.contributor) == Authority.ABOVE
            }
        }

    /** A poison when two seeding levels that do not reach each other seed different contents. */
    private fun <D> seedConflict(
        ordered: List<ContainerPoint<D>>,
        below: List<List<Int>>,
        same: (D, D) -> Boolean,
    ): ContainerPoison? {
        val seeding = ordered.indices.filter { seedOf(ordered[it].descriptor) != null }
        for (a in seeding) for (b in seeding) {
            if (b <= a || a in below[b] || b in below[a]) continue
            if (seedOf(ordered[a].descriptor) != seedOf(ordered[b].descriptor) || !same(ordered[a].descriptor, ordered[b].descriptor)) {
                return poison(listOf(ordered[a], ordered[b]), INCOMPARABLE_DETAIL)
            }
        }
        return null
    }

    private fun seedOf(descriptor: Any?): SeedOp? = when (descriptor) {
        is ListDescriptor -> descriptor.seed
        is MapDescriptor -> descriptor.seed
        else -> null
    }

    private fun sealDetail(restrictCollision: Boolean): String =
        if (restrictCollision) "a restrict sits above another restrict with a different value — drop one of the two restricts, or make their values agree"
        else "a reset sits above a restrict"

    private fun <D> poison(points: List<ContainerPoint<D>>, detail: String, values: List<String?> = emptyList()): ContainerPoison {
        val anchor = points.last()
        val contributors = points.mapIndexed { i, p -> contributor(p, values.getOrNull(i)) }.distinct()
        return ContainerPoison(contributors, detail, anchor.documentName, anchor.loc, anchor.endLoc)
    }

    private fun <D> contributor(p: ContainerPoint<D>, value: String? = null): PoisonContributor =
        PoisonContributor(p.label, p.documentName, p.loc, p.endLoc, value)

    private fun render(value: EffectiveValue): String? = (value as? EffectivePrimitive)?.let { renderPrimitiveLiteral(it.value) }

    private fun <D> origin(p: ContainerPoint<D>): ContainerOrigin = p.displayOrigin ?: ContainerOrigin(
        p.documentName, p.loc, p.endLoc, p.layer.label, p.label, p.rank, p.scope, contributor = p.contributor.id,
    )
}
