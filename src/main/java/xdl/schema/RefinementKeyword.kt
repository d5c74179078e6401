package xdl.schema

/**
 * Contextual words used inside a refinement clause.
 */
object RefinementKeyword {
    /**
     * None of these has a TokenKind entry, so they are compared as plain strings.
     */
    const val WHERE = "where"
    const val IT = "it"
    const val LENGTH = "length"
    const val MATCHES = "matches"
    const val IN = "in"
}
