package xdl.eval

/**
 * One node of a [DefaultsEnvironment] tree: the [step] that reaches it (null at a root), its
 * cells, the activations that reach it, its children and the presets applied at it.
 */
class PathNode(
    val step: Step?,
    val cells: Map<String, DefaultsCell>,
    val activationOrigins: List<ActivationOrigin>,
    val children: List<PathNode>,
    val appliedPresets: Map<String, AppliedPreset>,
) {
    /** The child reached by the step [name] into [scope], or null. */
    fun child(name: String, scope: ExtensibleScope): PathNode? =
        children.firstOrNull { it.step?.name == name && it.step.scope == scope }
}
