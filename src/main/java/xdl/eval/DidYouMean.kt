package xdl.eval

import xdl.eval.internal.oxfordList

/** Suggestions of close names for a name that resolves to nothing. */
object DidYouMean {
    private const val MAX_SUGGESTIONS = 3

    /** The candidates within a small edit distance of [name], closest first. */
    fun suggestNames(name: String, candidates: Collection<String>): List<String> {
        val limit = maxOf(1, name.length / 3)
        return candidates.asSequence()
            .filter { it != name }
            .map { it to distance(name.lowercase(), it.lowercase()) }
            .filter { it.second <= limit }
            .sortedWith(compareBy({ it.second }, { it.first }))
            .map { it.first }
            .distinct()
            .take(MAX_SUGGESTIONS)
            .toList()
    }

    /** `; did you mean 'a' or 'b'?`, or null without suggestions. */
    fun formatSuffix(suggestions: List<String>): String? =
        if (suggestions.isEmpty()) null
        else "; did you mean ${oxfordList(suggestions.map { "'$it'" }, "or")}?"

    fun suggest(name: String, candidates: Set<String>): String? = formatSuffix(suggestNames(name, candidates))

    /** Edit distance in which swapping two neighbouring characters is one edit. */
    private fun distance(a: String, b: String): Int {
        val d = Array(a.length + 1) { i -> IntArray(b.length + 1) { j -> if (i == 0) j else if (j == 0) i else 0 } }
        for (i in 1..a.length) {
            for (j in 1..b.length) {
                val cost = if (a[i - 1] == b[j - 1]) 0 else 1
                d[i][j] = minOf(d[i - 1][j] + 1, d[i][j - 1] + 1, d[i - 1][j - 1] + cost)
                if (i > 1 && j > 1 && a[i - 1] == b[j - 2] && a[i - 2] == b[j - 1]) d[i][j] = minOf(d[i][j], d[i - 2][j - 2] + 1)
            }
        }
        return d[a.length][b.length]
    }
}
