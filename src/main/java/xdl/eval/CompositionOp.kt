package xdl.eval

/** One of a contributor's base-composition ops. */
public enum class CompositionOp {
    /**
     * Declaration order fixes each ordinal, so reordering changes any ordinal-based comparison.
     */
    SEED,
    PREPEND,
    APPEND,
    PUT,
}
