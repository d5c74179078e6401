package xdl.eval

/**
 * Structural value equality. [valueEquals] compares typed, recursive
 * structural keys including [Provenance.SchemaDefault] properties;
 * [writtenValueEquals] leaves schema-default record properties out.
 * Lists, record properties and active extensions compare in order; map
 * entries compare as maps.
 */
fun valueEquals(a: EffectiveValue, b: EffectiveValue): Boolean = valueKey(a) == valueKey(b)

/** Written-value equality; see [valueEquals]. */
fun writtenValueEquals(a: EffectiveValue, b: EffectiveValue): Boolean =
    writtenValueKey(a) == writtenValueKey(b)

/** The [writtenValueEquals] comparison key. */
fun writtenValueKey(value: EffectiveValue): Any = structuralKey(value, written = true)

/** The [valueEquals] comparison key. */
fun valueKey(value: EffectiveValue): Any = structuralKey(value, written = false)

/**
 * Keys pair each value with its type, so equal raw values of different types never match.
 */
private fun structuralKey(value: EffectiveValue, written: Boolean): Any = when (value) {
    is EffectivePrimitive -> value.type to value.value
    is EffectiveList -> value.type to
        value.elements.map { structuralKey(it, written) }
    is EffectiveMap -> value.type to value.entries.associate {
        // Entries become a Kotlin map, so entry order does not matter, and entries whose keys give
        // equal structural keys collapse to the last one.
        structuralKey(it.key, written) to structuralKey(it.value, written)
    }
    is EffectiveRecord -> {
        val properties = if (written) {
            // Dropping schema-default properties makes two records equal when they differ only in
            // values the schema filled in.
            value.properties.filter { it.provenance != Provenance.SchemaDefault }
        } else {
            value.properties
        }
        // Properties and extensions stay as ordered lists, so reordering either makes records
        // unequal.
        value.type to (
            properties.map { it.name to structuralKey(it.value, written) } to
            value.activeExtensions.map {
                it.blockName to structuralKey(it.record, written)
            }
        )
    }
    // Opaque values serve as their own key.
    is EffectiveDefaultsEntry -> value
    is EffectivePoison -> value
    is EffectiveContainerContribution -> value
    is EffectiveComposedList -> value.type to
        value.elements.map { structuralKey(it.value, written) }
    is EffectiveComposedMap -> value.type to value.entries.associate { entry ->
        structuralKey(entry.key, written) to when (entry) {
            is CleanMapEntry -> structuralKey(entry.value, written)
            is PoisonedMapEntry -> entry
        }
    }
}
