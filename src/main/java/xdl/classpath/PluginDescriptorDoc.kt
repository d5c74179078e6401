package xdl.classpath

/** A plugin descriptor `<plugin-id>.xdl` shipped in a dependency. */
data class PluginDescriptorDoc(val pluginId: String, val documentName: String, val source: String)
