package xdl.gradleplugin.internal

import xdl.data.ast.ConfigFile
import xdl.eval.SchemaRegistry
import xdl.eval.renderQuotedString

/** A generated carrier class: where it goes and its source. */
internal class GeneratedCarrier(val path: String, val source: String)

/**
 * Generates the carrier of one plugin descriptor: a class in [CarrierNaming.PACKAGE] annotated
 * `@PluginDefaults` with the plugin id, the source text of its defaults rules and presets and its
 * sorted dependencies, and one `@BindReaction` per reaction class. Without an implementation class
 * the carrier is the Gradle plugin class itself.
 */
internal object CarrierGenerator {
    fun generate(pluginId: String, file: ConfigFile, source: String, dependsOn: List<String>, registry: SchemaRegistry): GeneratedCarrier {
        val body = PluginDescriptor.body(file)
        val host = PluginDescriptor.host(registry)
        fun slice(loc: Int, endLoc: Int) = javaString(source.substring(loc, endLoc))
        val defaults = body?.let { registry.defaultRuleProperty(it, host) }?.value?.let { slice(it.loc, it.endLoc) } ?: "\"\""
        val presets = body?.let { registry.presetRuleProperty(it, host) }?.value?.let { slice(it.loc, it.endLoc) } ?: "\"\""
        val name = CarrierNaming.carrierSimpleName(pluginId)
        val isPlugin = body == null || PluginDescriptor.implementationClassRef(body) == null
        val java = buildString {
            append("package ${CarrierNaming.PACKAGE};\n\n")
            append("/// The carrier of plugin `$pluginId`, generated from its descriptor.\n")
            append("@org.gradle.api.xdl.PluginDefaults(pluginId = ${javaString(pluginId)}, defaults = $defaults, presets = $presets, ")
            append("dependsOn = {${dependsOn.joinToString(", ") { javaString(it) }}})\n")
            body?.let { PluginDescriptor.reactionRefs(it) }.orEmpty().forEach { append("@org.gradle.api.xdl.BindReaction(${it.value}.class)\n") }
            if (isPlugin) {
                append("public final class $name implements org.gradle.api.Plugin<org.gradle.api.Project> {\n")
                append("    @Override\n    public void apply(org.gradle.api.Project project) {\n    }\n}\n")
            } else {
                append("public final class $name {\n}\n")
            }
        }
        return GeneratedCarrier("${CarrierNaming.PACKAGE.replace('.', '/')}/$name.java", java)
    }

    /** A Java string literal of [text]: XDL escapes its strings as Java does. */
    fun javaString(text: String): String = renderQuotedString(text)
}
