// Stand-in for the host's API: the xdl-aware Gradle provides this type; this copy declares only the
// members the project calls, so that the plugin, the runtime and generated code compile and run.

package org.gradle.api.xdl

import java.util.Optional

/** A node of an evaluated configuration that a facade reads its values from. */
interface ConfigurationNode {
    fun field(name: String): ConfigurationNode

    fun findField(name: String): Optional<ConfigurationNode>

    fun asInt(): Int

    fun asBool(): Boolean

    fun asString(): String

    fun asFloat(): Double

    fun <T : Any> asList(element: NodeMapper<T>): List<T>

    fun <K : Any, V : Any> asMap(keyFn: NodeMapper<K>, valueFn: NodeMapper<V>): Map<K, V>

    /** The branch a union value took: a record's simple name, a primitive's kind, `[]` or `[:]`. */
    fun resolvedBranch(): String
}

/** Maps a node to a value. */
fun interface NodeMapper<T> {
    fun map(node: ConfigurationNode): T
}
