package xdl.eval

/** The builtin type `default`: a defaults rule, held in `[default]` and `[K: default]` properties. */
data object ResolvedDefaultRule : ResolvedType {
    override fun toString(): String = "default"
}
