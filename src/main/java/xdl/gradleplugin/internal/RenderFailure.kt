package xdl.gradleplugin.internal

/**
 * Rendering cannot produce Java for something the schemas declare.
 */
internal class RenderFailure(
    /**
     * The location of the schema decl at fault, or [NO_LOC].
     */
    val loc: Int,
    message: String,
) : RuntimeException(message) {
    companion object {
        /**
         * A loc of -1 marks a failure tied to no schema decl.
         */
        const val NO_LOC = -1
    }
}
