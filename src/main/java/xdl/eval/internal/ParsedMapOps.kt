package xdl.eval.internal

import xdl.eval.EffectiveValue
import xdl.eval.MapValueContribution
import xdl.eval.SeedOp

/** The parts of a decomposed map-construction entry. */
private class ParsedMapOps(
    val seed: SeedOp?,
    val seedEntries: List<Pair<EffectiveValue, MapValueContribution>>,
    val put: List<Pair<EffectiveValue, MapValueContribution>>,
    val removeKeys: List<EffectiveValue>,
    val sortKeys: List<EffectiveValue>,
)
