package xdl.gradleplugin.internal

import java.io.File
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.ValueSource
import org.gradle.api.provider.ValueSourceParameters
import xdl.data.ParseResult
import xdl.data.Parser

/**
 * Reads the `.xdl` plugin schemas in [Params.schemasDir] into [PluginRegistration]s: the plugin
 * id derived from each file name, the implementation class from the schema's body (or the
 * carrier name derived from the id), and the body's display name, description and tags.
 *
 * Files that do not parse, or have no body, produce no registration.
 */
abstract class PluginRegistrationsSource : ValueSource<List<PluginRegistration>, PluginRegistrationsSource.Params> {
    interface Params : ValueSourceParameters {
        /** The directory holding the `.xdl` plugin schemas. */
        val schemasDir: DirectoryProperty
    }

    /**
     * An unset schemasDir gives an empty list rather than failing the value.
     */
    override fun obtain(): List<PluginRegistration> =
        parameters.schemasDir.orNull?.asFile?.let(::readRegistrations).orEmpty()

    /**
     * listFiles returns null when the path is not a readable directory, and that also yields an
     * empty list.
     */
    private fun readRegistrations(schemasDir: File): List<PluginRegistration> =
        schemasDir.listFiles { f -> f.isFile && f.name.endsWith(".xdl") }
            ?.sortedBy { it.name }          // deterministic order
            ?.mapNotNull(::readFile)
            .orEmpty()

    private fun readFile(file: File): PluginRegistration? {
        // The id depends only on the file name, never on the file's contents.
        val pluginId = PluginDescriptor.pluginIdOf(file.name)
        val parsed = Parser.parse(file.name, file.readText())
        if (parsed !is ParseResult.Valid) return null      // unparseable: not registered
        // A file that parses but has no body is skipped, just like an unparseable one.
        val body = PluginDescriptor.body(parsed.file) ?: return null
        return PluginRegistration(
            pluginId = pluginId,
            // The declared implementation class when present, else the carrier FQN derived
            // from the plugin id.
            implementationClass = PluginDescriptor.implementationClassRef(body)?.value
                ?: CarrierNaming.carrierFqn(pluginId),
            displayName = PluginDescriptor.displayName(body),
            description = PluginDescriptor.description(body),
            tags = PluginDescriptor.tags(body),
        )
    }
}
