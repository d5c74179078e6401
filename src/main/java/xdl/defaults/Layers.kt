package xdl.defaults

/**
 * A total order of layers, ranked by label.
 */
class Layers private constructor(private val rankByLabel: Map<String, Int>) {

    /** Precedence of [s], or null if this order was built without it. */
    fun precedenceOrNull(s: LayerId): Int? = rankByLabel[s.label]

    /** Strict total-order precedence; unknown labels signal an invalid (partial) order. */
    fun precedence(s: LayerId): Int = precedenceOrNull(s) ?: error("layer '${s.label}' is not part of this Layers order")

    /**
     * Rank is the list index, so later entries win; a repeated label keeps its last index, e.g.
     * [a, b, a] gives a=2, b=1.
     */
    companion object {
        /** Build a total order from an explicit layer list (lowest precedence first). */
        fun of(lowestToHighest: List<LayerId>): Layers =
            Layers(lowestToHighest.withIndex().associate { (i, s) -> s.label to i })

        // The only layer gets precedence 0.
        fun single(s: LayerId): Layers = of(listOf(s))
    }
}
