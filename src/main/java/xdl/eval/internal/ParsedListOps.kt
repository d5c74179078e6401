package xdl.eval.internal

import xdl.eval.EffectiveValue
import xdl.eval.SeedOp

/** The parts of a decomposed list-construction entry. */
private class ParsedListOps(
    val seed: SeedOp?,
    val seedElements: List<EffectiveValue>,
    val prepend: List<EffectiveValue>,
    val append: List<EffectiveValue>,
    val remove: List<EffectiveValue>,
)
