package xdl.eval

/**
 * Renders an [EffectiveValue] back to the literal a config file would spell for it:
 * primitives via [renderPrimitiveLiteral], plain lists as `[...]`, plain maps as
 * `[k: v]`, `[:]` for an empty map. `null` for what no config literal can spell:
 * record bodies, poison, rule entries, written container contributions and the
 * composed family, or any container holding such a value.
 */
public fun configSourceLiteral(value: EffectiveValue): String? =
  when (value) {
    is EffectivePrimitive -> renderPrimitiveLiteral(value.value)
    is EffectiveList -> {
      // `map` is inline, so this `return null` exits [configSourceLiteral] itself. One unspellable
      // element makes the whole list null.
      val parts = value.elements.map { configSourceLiteral(it) ?: return null }
      parts.joinToString(", ", "[", "]")
    }
    is EffectiveMap ->
      if (value.entries.isEmpty()) "[:]"
      else {
        // Empty maps are handled above because zero joined parts would give `[]`, which spells a
        // list.
        val parts = value.entries.map { e ->
          val k = configSourceLiteral(e.key) ?: return null
          val v = configSourceLiteral(e.value) ?: return null
          "$k: $v"
        }
        parts.joinToString(", ", "[", "]")
      }
    is EffectiveRecord -> null
    is EffectivePoison -> null
    is EffectiveDefaultsEntry -> null
    is EffectiveContainerContribution -> null
    is EffectiveComposedList -> null
    is EffectiveComposedMap -> null
  }

/**
 * The [EffectiveComposedList] overload: `[elem, elem]` when every element's value
 * renders, otherwise null; an empty list spells `[]`.
 */
public fun configSourceLiteral(value: EffectiveComposedList): String? {
  val parts = value.elements.map { configSourceLiteral(it.value) ?: return null }
  return parts.joinToString(", ", "[", "]")
}

/**
 * The [EffectiveComposedMap] overload: `[k: v, k: v]` over the clean entries.
 * Poisoned entries are skipped; any other entry that is not clean, or a clean
 * entry whose key or value cannot be spelled, makes the whole result null. A map
 * with no rendered entries spells `[:]`.
 */
public fun configSourceLiteral(value: EffectiveComposedMap): String? {
  // Here a `null` from the lambda only drops a poisoned entry, while `return null` below abandons
  // the whole map.
  val parts = value.entries.mapNotNull { entry ->
    when (entry) {
      is PoisonedMapEntry -> null
      else -> {
        val clean = entry as? CleanMapEntry ?: return null
        val k = configSourceLiteral(clean.key) ?: return null
        val v = configSourceLiteral(clean.value) ?: return null
        "$k: $v"
      }
    }
  }
  // If every entry was poisoned, the result is the empty-map `[:]`, not `[]`.
  return if (parts.isEmpty()) "[:]" else parts.joinToString(", ", "[", "]")
}
