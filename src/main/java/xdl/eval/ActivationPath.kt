package xdl.eval

/**
 * A path through activated extensions and record-typed properties reaching any extensible
 * scope: a [head] scope followed by zero or more [steps].
 *
 * The hash folds the head and every step and is computed eagerly at construction, so
 * [hashCode] is constant-time and [equals] can reject on a hash mismatch first.
 *
 * `steps == []` is a bare-head path. [parent] steps up; at the head it returns null.
 */
public class ActivationPath private constructor(
    public val head: ExtensibleScope,
    public val steps: List<Step>,
) {
    // Eager: folds the head and every step once, at construction.
    private val hash: Int = run {
        // Folds as ((head*31 + s0)*31 + s1)...; Int overflow wraps silently, which is harmless for
        // a hash.
        var h = head.hashCode()
        for (s in steps) h = h * 31 + s.hashCode()
        h
    }

    /** Number of steps; `0` for a bare head. */
    public val size: Int
        get() = steps.size

    /** The scope of the last step, or the head when there are no steps. */
    public val innermost: ExtensibleScope
        get() = if (steps.isEmpty()) head else steps[steps.size - 1].scope

    /** This path extended by one [step]. */
    public operator fun plus(step: Step): ActivationPath =
        ActivationPath(head, steps + step)

    /** This path extended by [more], preserving the existing prefix. */
    public operator fun plus(more: List<Step>): ActivationPath =
        if (more.isEmpty()) this else ActivationPath(head, steps + more)

    /**
     * The proper suffixes of this path's [steps], longest first — each a `(k, path)` where `path`
     * holds the steps from index `k` to the end, re-headed on the scope of step `k - 1`.
     * Empty for a bare-head path.
     */
    public fun properSuffixes(): List<Pair<Int, ActivationPath>> {
        // Returns early so a bare head allocates no list.
        if (steps.isEmpty()) return emptyList()
        val out = ArrayList<Pair<Int, ActivationPath>>(steps.size)
        for (k in 1..steps.size) {
            // For steps [a, b, c] this yields (1, a.scope + [b, c]), (2, b.scope + [c]), (3,
            // c.scope + []), so the last suffix is a bare head.
            out.add(k to ActivationPath(steps[k - 1].scope, steps.subList(k, steps.size)))
        }
        return out
    }

    /** The path with its last step removed, or null at the head. */
    public fun parent(): ActivationPath? =
        if (steps.isEmpty()) null else ActivationPath(head, steps.subList(0, steps.size - 1))

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ActivationPath) return false
        // The cached hash is compared first as a cheap reject; equal heads and steps yield equal
        // hashes, so this never turns away a true match.
        if (other.hash != hash || other.head != head || other.steps.size != steps.size) return false
        for (i in steps.indices) if (steps[i] != other.steps[i]) return false
        return true
    }

    override fun hashCode(): Int = hash

    /**
     * Steps render through their own toString, joined with dots after the last segment of the
     * head's qualified name.
     */
    override fun toString(): String =
        if (steps.isEmpty()) head.qname.last
        else "${head.qname.last}.${steps.joinToString(".")}"

    public companion object {
        /** A bare-head path rooting `head`. */
        public fun of(head: ExtensibleScope): ActivationPath = ActivationPath(head, emptyList())

        /** [head] routed through [steps]. */
        public fun of(head: ExtensibleScope, steps: List<Step>): ActivationPath =
            ActivationPath(head, steps)
    }
}
