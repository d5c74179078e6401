package xdl.gradleplugin.internal

import xdl.conventions.JavaNames

/** How a plugin id names its carrier class: `com.example.my-plugin` → `xdl.generated.plugins.ComExampleMyPluginPlugin`. */
internal object CarrierNaming {
    const val PACKAGE = "xdl.generated.plugins"

    /** The carrier's simple name: the id's pieces between separators, capitalized and joined. */
    fun carrierSimpleName(pluginId: String): String =
        JavaNames.javaName(pluginId.split('.', '-', '_').filter { it.isNotEmpty() }.joinToString("") { it.replaceFirstChar(Char::uppercaseChar) } + "Plugin")

    fun carrierFqn(pluginId: String): String = "$PACKAGE.${carrierSimpleName(pluginId)}"
}
