/*
 * Resolves a qualified name to a Facade class and builds Facade instances from configuration
 * nodes. The class name is the qname's leading parts plus the Java form of its last part. The
 * Facade is built by calling that class's static `from(ConfigurationNode, ProviderFactory)`. Both
 * the class lookups and the `from` methods are cached in concurrent maps, so each is resolved
 * reflectively once per key.
 */
package xdl.gradle.reaction

import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap
import org.gradle.api.provider.ProviderFactory
import org.gradle.api.xdl.ConfigurationNode
import org.gradle.api.xdl.Facade
import xdl.conventions.JavaNames
import xdl.eval.QName

/** Cache sentinel: no such Facade. */
internal val NO_FACADE: Class<*> = Void.TYPE

/** Binds typed Facades to configuration nodes reflectively, through each Facade's static `from`. */
class ReflectiveFacadeBinder(
    private val providers: ProviderFactory,
    private val classLoader: ClassLoader = ReflectiveFacadeBinder::class.java.classLoader,
) : FacadeBinder {
    /**
     * Misses are stored as NO_FACADE because ConcurrentHashMap rejects null values, so a failed
     * lookup is not retried.
     */
    private val facadeClasses = ConcurrentHashMap<QName, Class<*>>()
    private val fromHandles = ConcurrentHashMap<Class<*>, Method>()

    override fun facadeClassFor(qname: QName): Class<out Facade>? =
        facadeClasses
            .getOrPut(qname) {
                try {
                    // Passing false loads the class without running its static initializers.
                    val candidate = Class.forName(facadeFqn(qname), false, classLoader)
                    if (Facade::class.java.isAssignableFrom(candidate)) candidate else NO_FACADE
                } catch (_: ClassNotFoundException) {
                    NO_FACADE
                }
            }.let { if (it === NO_FACADE) null else it as Class<out Facade> }

    /**
     * For parts [a, b, c] this yields "a.b." followed by javaName(c).
     */
    private fun facadeFqn(qname: QName): String =
        (qname.parts.dropLast(1) + JavaNames.javaName(qname.last)).joinToString(".")

    override fun project(
        facadeClass: Class<out Facade>,
        node: ConfigurationNode,
    ): Facade {
        val from =
            fromHandles.getOrPut(facadeClass) {
                facadeClass
                    .getMethod("from", ConfigurationNode::class.java, ProviderFactory::class.java)
                    .apply { trySetAccessible() }
            }
        // The receiver is null because `from` is static; getMethod only finds public methods.
        return from.invoke(null, node, providers) as Facade
    }
}
