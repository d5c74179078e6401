package xdl.gradle.reaction

import java.util.Optional
import org.gradle.api.xdl.ConfigurationNode
import org.gradle.api.xdl.NodeMapper
import xdl.eval.EffectiveComposedMap
import xdl.eval.EffectiveMap
import xdl.eval.EffectivePoison
import xdl.eval.EffectivePrimitive
import xdl.eval.EffectiveRecord
import xdl.eval.EffectiveSequence
import xdl.eval.EffectiveValue
import xdl.eval.CleanMapEntry
import xdl.eval.PoisonContributor
import xdl.eval.PoisonedMapEntry
import xdl.eval.PrimitiveValue
import xdl.eval.ResolvedList
import xdl.eval.ResolvedMap
import xdl.eval.ResolvedPrimitive
import xdl.eval.ResolvedRecord
import xdl.eval.renderTypeName

/**
 * The reaction-phase [ConfigurationNode] over an [EffectiveValue].
 *
 * Wrapping a *poisoned* value throws: a conflict has to be resolved explicitly before it is
 * materialized. Reads walk the value tree, wrapping each reached value in a new node.
 */
internal class EffectiveValueNode(private val value: EffectiveValue) : ConfigurationNode {

    init {
        // Reaching a poisoned value fails immediately with the conflicting contributors.
        // EffectiveMap is not poison itself: poisoned entries are only reached per key.
        if (value is EffectivePoison) {
            throw IllegalStateException("reached a poisoned value ${conflictOf(value.contributors, value.detail)}")
        }
    }

    /**
     * A missing property throws here, while findField returns empty; on a non-record node both
     * throw.
     */
    override fun field(name: String): ConfigurationNode = findField(name).orElseGet {
        throw IllegalStateException("no property '$name' on this record (${value::class.simpleName})")
    }

    override fun findField(name: String): Optional<ConfigurationNode> {
        val rec = value as? EffectiveRecord
            ?: throw IllegalStateException("findField('$name') on a non-record node (${value::class.simpleName})")
        // Only the first property with a matching name is read; later ones with the same name are
        // ignored.
        val prop = rec.properties.firstOrNull { it.name == name } ?: return Optional.empty()
        return Optional.of(EffectiveValueNode(prop.value))
    }

    /**
     * A non-Int primitive fails this cast with ClassCastException, not the IllegalStateException
     * thrown for non-primitives.
     */
    override fun asInt(): Int = (primitive() as PrimitiveValue.Int).v.toInt()

    override fun asBool(): Boolean = (primitive() as PrimitiveValue.Bool).v

    /**
     * Strings and symbols both read as their text, so callers cannot tell them apart here.
     */
    override fun asString(): String = when (val p = primitive()) {
        is PrimitiveValue.Str -> p.v
        is PrimitiveValue.Sym -> p.v
        else -> throw IllegalStateException("expected a String/Symbol primitive, got ${p::class.simpleName}")
    }

    override fun asFloat(): Double = (primitive() as PrimitiveValue.Float).v

    override fun <T : Any> asList(element: NodeMapper<T>): List<T> {
        val seq = value as? EffectiveSequence
            ?: throw IllegalStateException("asList on a non-list node (${value::class.simpleName})")
        return seq.values.map { element.map(EffectiveValueNode(it)) }
    }

    override fun <K : Any, V : Any> asMap(keyFn: NodeMapper<K>, valueFn: NodeMapper<V>): Map<K, V> {
        // Insertion order follows the entry order; if two entries map to equal keys, the later
        // value replaces the earlier one.
        val result = LinkedHashMap<K, V>()
        // In a composed map, entries before a poisoned one are still mapped, but the throw means
        // no partial map is returned.
        when (value) {
            // a full map: walk every entry.
            is EffectiveMap ->
                value.entries.forEach { entry ->
                    result[keyFn.map(EffectiveValueNode(entry.key))] = valueFn.map(EffectiveValueNode(entry.value))
                }
            // a composed map: clean entries materialize; reaching a poisoned entry throws.
            is EffectiveComposedMap -> for (entry in value.entries) when (entry) {
                is CleanMapEntry ->
                    result[keyFn.map(EffectiveValueNode(entry.key))] = valueFn.map(EffectiveValueNode(entry.value))
                is PoisonedMapEntry ->
                    throw IllegalStateException(
                        "asMap reached a poisoned key ${conflictOf(entry.contributors, entry.detail)}")
            }
            else -> throw IllegalStateException("asMap on a non-map node (${value::class.simpleName})")
        }
        return result
    }

    /**
     * A record reports the last segment of its qualified name and a primitive its kind name.
     */
    override fun resolvedBranch(): String = when (val t = value.type) {
        // other types fall back to their rendered type name.
        is ResolvedRecord -> t.qname.last
        is ResolvedPrimitive -> t.kind.name
        is ResolvedList -> "[]"
        is ResolvedMap -> "[:]"
        else -> renderTypeName(t)
    }

    /**
     * A non-primitive node throws here, before any kind-specific cast is tried.
     */
    private fun primitive(): PrimitiveValue {
        return (value as? EffectivePrimitive)?.value
            ?: throw IllegalStateException("expected a primitive node (${value::class.simpleName})")
    }

    /** the human-facing contributor labels for a poisoned value. */
    private fun conflictOf(contributors: List<PoisonContributor>, detail: String): String {
        return "(${contributors.joinToString(" vs ") { it.label }}) — " +
            "materializing it requires resolving the conflict explicitly (" +
            "$detail)"
    }
}
