package xdl.eval

/**
 * A composed effective value (list or map) that may be clipped to a window and may
 * carry a `remove` written by the config.
 */
public sealed interface EffectiveComposition : EffectiveValue {
    val windowClip: WindowClip?

    /** Whether the config wrote `remove` on this composition. */
    val configWroteRemove: Boolean
    /**
     * Span of the config's `remove`; EffectiveComposedMap defaults both to -1.
     */
    val configRemoveLoc: Int
    val configRemoveEndLoc: Int
}
