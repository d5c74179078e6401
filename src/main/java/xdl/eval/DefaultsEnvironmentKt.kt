@file:JvmName("DefaultsEnvironmentKt")

package xdl.eval

/**
 * Render a [MapOrderPoison] as a message.
 *
 * The cycle is flattened to a chain of its entry keys and each `(before, after)` edge is listed
 * with the contributor that introduced it. [MapOrderPoison.path] is rendered after the map name so
 * a nested conflict names where in the value it sits.
 */
internal fun renderMapOrderConflict(prop: String, poison: MapOrderPoison): String {
    // The cycle must be non-empty, since first() throws on an empty list. The chain reads
    // correctly only when each edge's before equals the previous edge's after.
    val chain = buildString {
        append(poison.cycle.first().before.renderMapOrderConflictKey())
        // For edges a→b and b→a, this gives "a → b → a", closing on the first key.
        for (e in poison.cycle) append(" → ").append(e.after.renderMapOrderConflictKey())
    }
    // One indented line per edge, in cycle order.
    val edges = poison.cycle.joinToString("\n") { e ->
        "  ${e.contributor.label} requires ${e.before.renderMapOrderConflictKey()} before ${e.after.renderMapOrderConflictKey()}"
    }
    // An empty path renders nothing, so the message goes straight from the map name to the reason.
    return "map '$prop'${renderPoisonPath(poison.path)} has no defined entry order: $chain forms a cycle:\n$edges\n" +
        "the contributors are incomparable (same layer, no dependency edge between them)"
}

/** Lookup key for a poison path: each key step through [valueKey], each leaf step by its name. */
internal fun List<PoisonPathStep>.poisonPathKey(): List<Any?> = map { step ->
    when (step) {
        is PoisonPathStep.Key -> valueKey(step.key)
        is PoisonPathStep.Leaf -> step.name
    }
}

/** Readable path context as ` key …` / ` leaf '…'` segments; primitive keys use their literal
 *  rendering when there is one. */
internal fun renderPoisonPath(path: List<PoisonPathStep>): String = path.joinToString("") { step ->
    when (step) {
        is PoisonPathStep.Key -> " key ${(step.key as? EffectivePrimitive)?.let { renderPrimitiveLiteral(it.value) } ?: step.key}"
        is PoisonPathStep.Leaf -> " leaf '${step.name}'"
    }
}

/** A cycle node made human-readable; falls back to [toString] when it has no primitive literal form. */
private fun EffectiveValue.renderMapOrderConflictKey(): String =
    (this as? EffectivePrimitive)?.let { renderPrimitiveLiteral(it.value) } ?: toString()
