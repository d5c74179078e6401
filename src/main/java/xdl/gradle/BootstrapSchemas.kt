package xdl.gradle

import xdl.eval.NamedSchema

/**
 * The XDL plugin's own bootstrap schemas, bundled as classpath resources and read as UTF-8 schema sources.
 */
internal object BootstrapSchemas {
    /** The bootstrap schema package. */
    const val PACKAGE: String = "xdl.gradle.bootstrap"

    /**
     * This is a classloader resource path, so it has no leading slash.
     */
    private const val RESOURCE: String = "xdl-bootstrap/settings-bootstrap.xdls"
    /**
     * This only labels the schema. The resource path above is what locates it.
     */
    private const val DOCUMENT_NAME: String = "settings-bootstrap.xdls"

    /** The bundled bootstrap schemas, each read fresh from the classpath. */
    fun all(): List<NamedSchema> = listOf(NamedSchema(DOCUMENT_NAME, read(RESOURCE)))

    /**
     * A missing resource throws IllegalStateException rather than yielding an empty schema. The
     * stream is closed after reading.
     */
    private fun read(resource: String): String =
        BootstrapSchemas::class.java.classLoader
            .getResourceAsStream(resource)
            ?.use { it.readBytes().toString(Charsets.UTF_8) }
            ?: error("bootstrap schema resource not found on the classpath: $resource")
}
