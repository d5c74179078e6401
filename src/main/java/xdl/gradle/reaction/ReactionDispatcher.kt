package xdl.gradle.reaction

import java.util.Collections
import java.util.IdentityHashMap
import java.util.Optional

import org.gradle.api.xdl.Facade
import org.gradle.api.xdl.Reaction
import org.gradle.api.xdl.ReactionScope

import xdl.eval.EffectiveAssociation
import xdl.eval.EffectiveContainerContribution
import xdl.eval.EffectiveDefaultsEntry
import xdl.eval.EffectiveDefinition
import xdl.eval.EffectivePoison
import xdl.eval.EffectivePrimitive
import xdl.eval.EffectiveRecord
import xdl.eval.EffectiveSequence
import xdl.eval.EffectiveValue
import xdl.eval.ExtensibleScope
import xdl.eval.QName

/**
 * Walks a bound [EffectiveDefinition] and fires matching [Reaction]s from the
 * [ReactionRegistry].
 *
 * Reactions are grouped by plugin and each group fires in its own pass over the tree, in
 * the registry's pass order. A pass descends only into subtrees that contain a facade the
 * group has a reaction for. Active extension records that no reaction handled are
 * reported via the [onUnhandled] callback.
 */
class ReactionDispatcher(
    private val registry: ReactionRegistry,
    private val binder: FacadeBinder,
    private val onUnhandled: (QName, Any) -> Unit,
) {
    fun dispatch(context: Any, definition: EffectiveDefinition) {
        // Reactions grouped by facade class.
        val reactions = registry.reactionsByFacadeFor(context)
        Walk(reactions, context).run(definition.record)
    }

    /**
     * One dispatch walk's mutable state. Plugin passes fire in [ReactionRegistry.passOrder],
     * each as an activation-then-children depth-first walk that descends only where the
     * group's match set has a facade somewhere beneath.
     */
    private inner class Walk(
        /** Registered reactions grouped by exact target facade class (registration order). */
        private val reactions: Map<Class<*>, List<Reaction<*, *>>>,
        private val context: Any,
    ) {
        /** Ancestor chain, root first — last element is the current node's parent. */
        private val ancestors = ArrayDeque<EffectiveRecord>()

        /** Matched reactions per concrete facade class (registry lookup cache). */
        private val matchedByFacade = HashMap<Class<*>, List<Reaction<*, *>>>()

        /** Facade classes present in a node's subtree — this node plus every active descendant. */
        private val subtreeFacades = IdentityHashMap<EffectiveRecord, Set<Class<*>>>()

        /** Matched reactions per facade class, grouped by plugin id (registration order). */
        private val matchedByPluginByFacade = HashMap<Class<*>, Map<String, List<Reaction<*, *>>>>()

        /** Per plugin id: the set of facade classes it has a reaction for, anywhere in the tree. */
        private val matchSetByPlugin = HashMap<String, MutableSet<Class<*>>>()

        fun run(root: EffectiveRecord) {
            // Identity semantics keep equal records at different positions distinct.
            val handled: MutableSet<EffectiveRecord> = Collections.newSetFromMap(IdentityHashMap())
            // Must run before any pass because it fills the subtree memo and match sets that
            // subtreeMatches and fireDispatchPoint read.
            prePass(root)
            for (pluginId in registry.passOrder()) {
                // Plugins with no reaction for any facade present in this tree get no pass.
                val matchSet = matchSetByPlugin[pluginId] ?: continue
                firePass(root, pluginId, handled, matchSet)
            }
            // Runs after every pass, so an activation handled by any plugin is not reported.
            reportUnhandled(root, handled)
        }

        /** One plugin's tree-global pass: depth-first from the root, descending only where the match set has work beneath. */
        private fun firePass(root: EffectiveRecord, pluginId: String, handled: MutableSet<EffectiveRecord>, matchSet: Set<Class<*>>) {
            fireActivation(root, pluginId, handled)
            walkChildren(root, pluginId, handled, matchSet)
        }

        private fun walkChildren(record: EffectiveRecord, pluginId: String, handled: MutableSet<EffectiveRecord>, matchSet: Set<Class<*>>) {
            // Push before visiting children and pop after, so the parent is always last while a
            // child fires. The root fires with an empty chain.
            ancestors.addLast(record)
            for (extension in record.activeExtensions) {
                // The subtree includes the node's own facade, so a node is visited when only it
                // matches.
                if (subtreeMatches(extension.record, matchSet)) {
                    fireActivation(extension.record, pluginId, handled)
                    walkChildren(extension.record, pluginId, handled, matchSet)
                }
            }
            for (property in record.properties) walkValue(property.value, pluginId, handled, matchSet)
            ancestors.removeLast()
        }

        /** Fires and descends into the records nested in a property value. */
        private fun walkValue(value: EffectiveValue, pluginId: String, handled: MutableSet<EffectiveRecord>, matchSet: Set<Class<*>>) {
            when (value) {
                is EffectiveRecord -> if (subtreeMatches(value, matchSet)) {
                    fireRecord(value, pluginId)
                    walkChildren(value, pluginId, handled, matchSet)
                }

                is EffectiveSequence -> for (element in value.values) walkValue(element, pluginId, handled, matchSet)
                is EffectiveAssociation -> for (entry in value.values) {
                    // Null association entries are skipped.
                    if (entry != null) walkValue(entry, pluginId, handled, matchSet)
                }

                is EffectivePrimitive,
                is EffectivePoison,
                is EffectiveDefaultsEntry,
                is EffectiveContainerContribution -> Unit
            }
        }

        /** True when [record]'s subtree contains a facade any reaction of this plugin has a match for. */
        private fun subtreeMatches(record: EffectiveRecord, matchSet: Set<Class<*>>): Boolean {
            // A record absent from the memo is treated as having no matching facade, so the walk
            // does not descend into it.
            val subtree = subtreeFacades[record] ?: return false
            // Membership is tested from the smaller set against the larger, so the cost is bounded
            // by the smaller size.
            val small = if (subtree.size <= matchSet.size) subtree else matchSet
            val big = if (small === subtree) matchSet else subtree
            return small.any { it in big }
        }

        /** An active extension's record: dispatches reactions and records it as handled. */
        private fun fireActivation(node: EffectiveRecord, pluginId: String, handled: MutableSet<EffectiveRecord>) {
            fireDispatchPoint(node, pluginId, handled)
        }

        /** A record nested in a property value: dispatches reactions without recording it as handled. */
        private fun fireRecord(node: EffectiveRecord, pluginId: String) {
            // Records nested in property values are never marked handled. They are not reported
            // either, because reportValue skips their activation check.
            fireDispatchPoint(node, pluginId, handled = null)
        }

        /** Invokes the group's reactions for [node]'s own facade; [handled] non-null also records the activation for unhandled-reporting. */
        private fun fireDispatchPoint(node: EffectiveRecord, pluginId: String, handled: MutableSet<EffectiveRecord>?) {
            val facadeClass = facadeClassOf(node) ?: return
            val matched = matchedByPluginByFacade[facadeClass]?.get(pluginId) ?: return
            // The facade is projected once per node and pass, and all of the group's reactions
            // share it.
            val data = project(facadeClass, node)
            val scope = snapshotScope()
            // This cast holds because matched reactions accept a supertype of facadeClass, which
            // the data projected above is an instance of.
            for (reaction in matched) (reaction as Reaction<Any, Any>).on(data, context, scope)
            // A node is marked only after a matched reaction ran. A node whose facade has no
            // reaction in this plugin stays unhandled unless another pass handles it.
            handled?.add(node)
        }

        /** Collects every facade in the tree and its owning plugin, building the per-plugin match sets the passes use. */
        private fun prePass(root: EffectiveRecord) {
            for (facadeClass in subtreeFacadesOf(root)) {
                val byPlugin = LinkedHashMap<String, MutableList<Reaction<*, *>>>()
                for (reaction in matchedReactionsFor(facadeClass)) {
                    // A reaction whose class has no owning plugin is dropped and never fires.
                    val pluginId = registry.pluginOf(reaction.javaClass) ?: continue
                    byPlugin.getOrPut(pluginId) { ArrayList() }.add(reaction)
                    matchSetByPlugin.getOrPut(pluginId) { HashSet() }.add(facadeClass)
                }
                matchedByPluginByFacade[facadeClass] = byPlugin
            }
        }

        /** Facade classes in [record]'s whole subtree — the node's own facade plus every active descendant (memoized). */
        private fun subtreeFacadesOf(record: EffectiveRecord): Set<Class<*>> {
            // Memoized per record identity, so each subtree is computed once even though every
            // pass queries it.
            subtreeFacades[record]?.let { return it }
            val facades = HashSet<Class<*>>()
            facadeClassOf(record)?.let { facades.add(it) }
            for (extension in record.activeExtensions) facades.addAll(subtreeFacadesOf(extension.record))
            for (property in record.properties) collectSubtreeFacades(property.value, facades)
            subtreeFacades[record] = facades
            return facades
        }

        private fun collectSubtreeFacades(value: EffectiveValue, into: MutableSet<Class<*>>) {
            when (value) {
                is EffectiveRecord -> into.addAll(subtreeFacadesOf(value))
                is EffectiveSequence -> for (element in value.values) collectSubtreeFacades(element, into)
                is EffectiveAssociation -> for (entry in value.values) {
                    if (entry != null) collectSubtreeFacades(entry, into)
                }

                else -> Unit
            }
        }

        /**
         * Reactions whose facade parameter accepts [facadeClass] (the concrete facade or
         * any supertype/interface). Reactions registered for supertypes come before those
         * registered for more-derived types.
         */
        private fun matchedReactionsFor(facadeClass: Class<*>): List<Reaction<*, *>> = matchedByFacade.getOrPut(facadeClass) {
            val groups = ArrayList<List<Reaction<*, *>>>()
            val seen = HashSet<Class<*>>()
            val queue = ArrayDeque<Class<*>>()
            queue.add(facadeClass)
            while (queue.isNotEmpty()) {
                val type = queue.removeFirst()
                // An interface reached through several paths, such as a diamond, is visited once,
                // so its reactions are not added twice.
                if (!seen.add(type)) continue
                reactions[type]?.let { groups.add(it) }
                // Object is never queued, so reactions registered for it never match. Interfaces
                // return a null superclass, which ends that branch.
                type.superclass?.takeIf { it != Any::class.java }?.let(queue::add)
                queue.addAll(type.interfaces)
            }
            // The walk collects groups from the concrete class outward, and reversing puts
            // supertypes first. Example: for C extends B implements I, the walk visits C, B, I, so
            // reactions fire in the order I, B, C.
            groups.asReversed().flatten()
        }

        /** Reports, via [onUnhandled], the root and active extension records that no reaction handled. */
        fun reportUnhandled(root: EffectiveRecord, handled: Set<EffectiveRecord>) {
            reportActivation(root, handled)
            reportChildren(root, handled)
        }

        private fun reportChildren(record: EffectiveRecord, handled: Set<EffectiveRecord>) {
            for (extension in record.activeExtensions) {
                reportActivation(extension.record, handled)
                reportChildren(extension.record, handled)
            }
            for (property in record.properties) reportValue(property.value, handled)
        }

        private fun reportValue(value: EffectiveValue, handled: Set<EffectiveRecord>) {
            when (value) {
                is EffectiveRecord -> reportChildren(value, handled)
                is EffectiveSequence -> for (element in value.values) reportValue(element, handled)
                is EffectiveAssociation -> for (entry in value.values) {
                    if (entry != null) reportValue(entry, handled)
                }

                else -> Unit
            }
        }

        private fun reportActivation(node: EffectiveRecord, handled: Set<EffectiveRecord>) {
            if (node in handled) return
            // Records whose type is not an ExtensibleScope have no qname and are never reported.
            val name = qnameOf(node) ?: return
            onUnhandled(name, context)
        }

        /** Snapshots the current ancestor chain, nearest first (re-projected lazily per query). */
        private fun snapshotScope(): ReactionScope {
            // The deque is copied because the walk keeps pushing and popping after this call, and
            // a reaction may hold the scope beyond its own invocation.
            val nearestFirst = ancestors.toList().asReversed()
            return object : ReactionScope {
                override fun <A> ancestor(facadeType: Class<A>): Optional<A> {
                    for (record in nearestFirst) {
                        val facadeClass = facadeClassOf(record) ?: continue
                        if (facadeType.isAssignableFrom(facadeClass)) return Optional.of(project(facadeClass, record)) as Optional<A>
                    }
                    return Optional.empty<Any>() as Optional<A>
                }

                override fun ancestors(): List<*> = nearestFirst.mapNotNull { record ->
                    facadeClassOf(record)?.let { project(it, record) }
                }
            }
        }

        /**
         * The facade to project a composed node as: the facade bound to the node's own qname.
         * A node without a bound facade cannot participate in reaction dispatch.
         */
        fun facadeClassOf(record: EffectiveRecord): Class<out Facade>? = qnameOf(record)?.let(binder::facadeClassFor)

        fun project(facadeClass: Class<out Facade>, record: EffectiveRecord): Facade = binder.project(facadeClass, EffectiveValueNode(record))
    }

    private fun qnameOf(record: EffectiveRecord): QName? = (record.type as? ExtensibleScope)?.qname
}
