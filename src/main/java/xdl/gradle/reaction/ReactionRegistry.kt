package xdl.gradle.reaction

import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import org.gradle.api.xdl.BindReaction
import org.gradle.api.xdl.PluginDefaults
import org.gradle.api.xdl.Reaction

/**
 * The reaction registry: the reactions the contributed plugins carry
 * ([BindReaction]), discovered reflectively from their carrier classes.
 *
 * Reactions fire pass by pass, one pass per plugin, in an order derived
 * from each plugin's own [PluginDefaults.dependsOn].
 */
class ReactionRegistry private constructor(
    private val byContext: Map<Class<*>, Map<Class<*>, List<Reaction<*, *>>>>,
    private val passOrderList: List<String>,
    private val reactionPluginByClass: Map<Class<*>, String>,
) {
    companion object {
        /**
         * Builds a registry from candidate carrier classes. Non-carriers are
         * skipped; a carrier's binders become the reactions firing in the pass
         * of its [PluginDefaults.pluginId].
         *
         * Enum reactions are rejected outright: the runtime constructs
         * reaction instances itself (`newInstance`), and enums can't be
         * instantiated through the reflective constructor path.
         */
        fun scan(vararg carriers: Class<*>): ReactionRegistry {
            // Keyed context type, then facade type, to the reactions reading that facade under
            // that context.
            val table = HashMap<Class<*>, HashMap<Class<*>, ArrayList<Reaction<*, *>>>>()
            val registered = HashMap<Class<*>, Reaction<*, *>>()
            // reaction -> plugins that bind it, in discovery order; the one
            // earliest in pass order decides the pass when more than one does
            val bindersByReaction = LinkedHashMap<Class<*>, LinkedHashSet<String>>()
            // plugin id -> its declared hard prerequisites
            val dependsOnByPlugin = LinkedHashMap<String, LinkedHashSet<String>>()
            for (carrier in carriers) {
                val defaults = carrier.getAnnotation(PluginDefaults::class.java)
                // Without PluginDefaults the carrier's class name serves as plugin id.
                val pluginId = defaults?.pluginId ?: carrier.name
                val binders = carrier.getAnnotationsByType(BindReaction::class.java)
                for (binder in binders) {
                    val reactionClass = binder.value.java
                    bindersByReaction.getOrPut(reactionClass) { LinkedHashSet() }.add(pluginId)
                    // A reaction bound by several carriers is instantiated and tabled once; its
                    // binder is recorded first so every binding plugin still competes for its
                    // pass.
                    if (reactionClass in registered) continue
                    requireStateless(carrier, reactionClass)
                    val types = typeArgsOf(reactionClass)
                    val reaction = instantiate(reactionClass)
                    registered[reactionClass] = reaction
                    table
                        .getOrPut(types.context) { HashMap() }
                        .getOrPut(types.facade) { ArrayList() }
                        .add(reaction)
                }
                // only a plugin that binds reactions gets a place in the order
                // and its prerequisites
                if (binders.isNotEmpty()) {
                    // Carriers sharing a plugin id merge their prerequisites; an empty dependsOn
                    // still enters the plugin into the order.
                    dependsOnByPlugin.getOrPut(pluginId) { LinkedHashSet() }
                        .addAll(defaults?.dependsOn?.toList() ?: emptyList())
                }
            }
            val passOrder = PluginPassOrder.of(dependsOnByPlugin)
            // Each id appears once in the order, so ranks are unique and minBy has no ties.
            val passRank = passOrder.withIndex().associate { (rank, id) -> id to rank }
            // Binders {b, a} with pass order [a, b] resolve to a.
            val reactionPluginByClass =
                bindersByReaction.mapValues { (_, binders) ->
                    binders.minBy { passRank.getValue(it) } // non-empty by construction
                }
            return ReactionRegistry(table, passOrder, reactionPluginByClass)
        }

        /**
         * The reaction object is constructed by the runtime and shared, so it
         * must be stateless. Java can't enforce that; walk up the hierarchy
         * and reject any instance field.
         */
        private fun requireStateless(carrier: Class<*>, reactionClass: Class<*>) {
            if (reactionClass.isEnum) {
                error(
                    "carrier ${carrier.name} binds reaction ${reactionClass.name}, which is " +
                        "an enum — the runtime constructs reaction instances itself, " +
                        "so a reaction must be a concrete class with a " +
                        "zero-argument constructor"
                )
            }
            var current: Class<*>? = reactionClass
            // Static fields are allowed; only per-instance state is rejected, including state
            // inherited from superclasses.
            while (current != null && current != Any::class.java) {
                for (field in current.declaredFields) {
                    if (!Modifier.isStatic(field.modifiers)) error(
                        "carrier ${carrier.name} binds reaction ${reactionClass.name}, which " +
                            "declares instance field '${field.name}'" +
                            (if (current === reactionClass) "" else " (inherited from ${current.name})") +
                            " — reactions must be stateless: make the field static, or " +
                            "compute the value inside on()"
                    )
                }
                current = current.superclass
            }
        }

        /**
         * Constructs the reaction through its zero-argument constructor, even
         * a non-public one.
         */
        private fun instantiate(reactionClass: Class<*>): Reaction<Any, Any> {
            // Throws NoSuchMethodException when no zero-argument constructor exists.
            val ctor = reactionClass.getDeclaredConstructor()
            ctor.isAccessible = true
            @Suppress("UNCHECKED_CAST")
            return ctor.newInstance() as Reaction<Any, Any>
        }

        /** The `Reaction<F, C>`'s `F` and `C`, resolved on the hierarchy. */
        private fun typeArgsOf(reactionClass: Class<*>): ReactionTypes {
            var current: Class<*>? = reactionClass
            while (current != null) {
                // Only interfaces a class in the superclass chain declares directly are inspected,
                // not interfaces they extend.
                for (generic in current.genericInterfaces) {
                    if (generic is ParameterizedType &&
                        generic.rawType == Reaction::class.java
                    ) {
                        // Type variables or parameterized arguments fail the Class casts below and
                        // are rejected.
                        val (facade, context) = generic.actualTypeArguments
                        return ReactionTypes(
                            facade as? Class<*>
                                ?: error("reaction ${reactionClass.name} has a non-concrete facade type"),
                            context as? Class<*>
                                ?: error("reaction ${reactionClass.name} has a non-concrete context type"),
                        )
                    }
                }
                current = current.superclass
            }
            error("${reactionClass.name} does not implement Reaction<T, C>")
        }
    }

    // the effective pass order to run in
    internal fun passOrder(): List<String> = passOrderList

    /** The plugin whose pass runs [reactionClass]: the earliest in pass order among those binding it. */
    internal fun pluginOf(reactionClass: Class<*>): String? = reactionPluginByClass[reactionClass]

    /**
     * The discovered reactions applicable to [context] (registered by any
     * context the context instance is a subtype of), grouped by the facade
     * type they read.
     */
    internal fun reactionsByFacadeFor(context: Any): Map<Class<*>, List<Reaction<*, *>>> {
        // A context matching several registered context types draws reactions from all of them.
        val matching = byContext.filterKeys { it.isInstance(context) }
        return when (matching.size) {
            0 -> emptyMap()
            // The stored map itself is returned, without a merge.
            1 -> matching.values.single()
            else -> {
                // Reaction order across contexts follows map iteration order, which is
                // unspecified.
                val merged = HashMap<Class<*>, MutableList<Reaction<*, *>>>()
                for (perContext in matching.values) {
                    for ((facade, reactions) in perContext) {
                        merged.getOrPut(facade) { ArrayList() }.addAll(reactions)
                    }
                }
                merged
            }
        }
    }
}
