package xdl.gradle.reaction

/** A reaction's `Reaction<F, C>` parameters: the facade it reads, the context it runs under. */
internal class ReactionTypes(
    val facade: Class<*>,
    val context: Class<*>,
)
