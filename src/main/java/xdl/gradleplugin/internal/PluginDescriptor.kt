package xdl.gradleplugin.internal

import xdl.data.ast.ConfigFile
import xdl.data.ast.ListValue
import xdl.data.ast.NamedBlock
import xdl.data.ast.StringValue
import xdl.eval.QName
import xdl.eval.ResolvedRoot
import xdl.eval.SchemaRegistry
import xdl.gradle.BootstrapSchemas

/**
 * Reads a plugin descriptor `<plugin-id>.xdl`: its `plugin { … }` block, written against the
 * bootstrap root `Settings`. The reads are syntactic, so they work without a registry.
 */
internal object PluginDescriptor {
    private const val BLOCK = "plugin"
    private val HOST = QName(BootstrapSchemas.PACKAGE.split('.') + "Settings")

    /** The bootstrap root descriptors are evaluated against. */
    fun host(registry: SchemaRegistry): ResolvedRoot =
        registry.resolveRootByQName(HOST) ?: error("the bootstrap root '$HOST' is not in the registry")

    /** `com.acme.greeting.xdl` (or a path ending in it) is the plugin `com.acme.greeting`. */
    fun pluginIdOf(fileName: String): String = fileName.substringAfterLast('/').removeSuffix(".xdl")

    /** The descriptor's `plugin` block, or null when the file has none. */
    fun body(file: ConfigFile): NamedBlock? =
        file.bodies.firstOrNull { it.soleName?.text.let { name -> name == BLOCK || name == "${BootstrapSchemas.PACKAGE}.$BLOCK" } }

    fun declaredPluginIds(body: NamedBlock?): List<StringValue> = body?.let { strings(it, "plugins") }.orEmpty()

    fun implementationClassRef(body: NamedBlock): StringValue? = string(body, "implementationClass")

    fun reactionRefs(body: NamedBlock): List<StringValue> = strings(body, "reactions")

    fun displayName(body: NamedBlock): String? = string(body, "displayName")?.value

    fun description(body: NamedBlock): String? = string(body, "description")?.value

    fun tags(body: NamedBlock): List<String> = strings(body, "tags").map { it.value }

    private fun string(body: NamedBlock, name: String): StringValue? =
        body.properties.firstOrNull { it.name.name == name }?.value as? StringValue

    private fun strings(body: NamedBlock, name: String): List<StringValue> =
        (body.properties.firstOrNull { it.name.name == name }?.value as? ListValue)?.elements?.filterIsInstance<StringValue>().orEmpty()
}
