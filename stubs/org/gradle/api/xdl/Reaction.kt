// Stand-in for the host's API: the xdl-aware Gradle provides this type; this copy declares only the
// members the project calls, so that the plugin, the runtime and generated code compile and run.

package org.gradle.api.xdl

import java.util.Optional
import kotlin.reflect.KClass

/** Called with the facade of each configuration record it is bound to. */
interface Reaction<F, C> {
    fun on(data: F, context: C, scope: ReactionScope)
}

/** The records around the one a reaction is called for. */
interface ReactionScope {
    /** The nearest enclosing facade of [facadeType]. */
    fun <A> ancestor(facadeType: Class<A>): Optional<A>

    /** The enclosing facades, nearest first. */
    fun ancestors(): List<*>
}

/** Binds a reaction to the plugin a carrier class stands for. */
@Repeatable
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class BindReaction(val value: KClass<out Reaction<*, *>>)

/** The defaults and presets a plugin contributes, and the plugins it depends on. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class PluginDefaults(
    val pluginId: String,
    val defaults: String,
    val dependsOn: Array<String>,
    val presets: String = "",
)
