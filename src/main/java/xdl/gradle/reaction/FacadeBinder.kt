package xdl.gradle.reaction

import org.gradle.api.xdl.ConfigurationNode
import org.gradle.api.xdl.Facade
import xdl.eval.QName

/**
 * The gradle layer's binding of host kinds: maps a qualified name to the `Facade` subtype it
 * projects, and projects a [ConfigurationNode] into a `Facade` object backed by that node.
 */
interface FacadeBinder {
    /** The reaction view class a qualified host-kind name projects to, or null if the qname is not bound. */
    fun facadeClassFor(qname: QName): Class<out Facade>?

    /** The view of [node] for the view class [facadeClass]. */
    fun project(facadeClass: Class<out Facade>, node: ConfigurationNode): Facade
}
