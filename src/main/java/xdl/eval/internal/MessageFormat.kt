package xdl.eval.internal

import xdl.eval.ResolvedExtension
import xdl.eval.ResolvedRoot
import xdl.text.SourceMap
import xdl.text.locationPrefix

/**
 * Formats a list of alternatives as an Oxford-comma list: `a`, `a` and `b`, `a, b, and c`.
 */
public fun oxfordList(items: List<String>, conjunction: String = "and"): String =
    when (items.size) {
        // An empty list yields an empty string, so callers get no dangling conjunction.
        0 -> ""
        1 -> items[0]
        // Two items take no comma, while three or more get the serial comma, as in "a, b, and c".
        2 -> "${items[0]} $conjunction ${items[1]}"
        else -> items.dropLast(1).joinToString(", ") + ", $conjunction ${items.last()}"
    }

/** [oxfordList] called on the list itself. */
@JvmName("oxfordListOf")
public fun List<String>.oxfordList(conjunction: String = "and"): String = oxfordList(this, conjunction)

/** Sorts [ResolvedExtension]s into a deterministic order by document and then by declaration site. */
public fun List<ResolvedExtension>.sortedByDeclarationSite(): List<ResolvedExtension> =
    sortedWith(compareBy(ResolvedExtension::declaredIn, ResolvedExtension::declaredAt))

/** Sorts [ResolvedRoot]s into a deterministic order by document and then by declaration site. */
@JvmName("sortedRootsByDeclarationSite")
public fun List<ResolvedRoot>.sortedByDeclarationSite(): List<ResolvedRoot> =
    sortedWith(compareBy(ResolvedRoot::declaredIn, ResolvedRoot::declaredAt))

/** Formats this resolved extension's declaration site as a location prefix. */
public fun ResolvedExtension.formatLocation(sourceMaps: Map<String, SourceMap>): String =
    formatSite(declaredIn, declaredAt, sourceMaps)

/** Formats this resolved root's declaration site as a location prefix. */
public fun ResolvedRoot.formatLocation(sourceMaps: Map<String, SourceMap>): String =
    formatSite(declaredIn, declaredAt, sourceMaps)

private fun formatSite(documentName: String, loc: Int, sourceMaps: Map<String, SourceMap>): String {
    // A document without a source map breaks an invariant and throws IllegalStateException naming
    // that document.
    val sm = checkNotNull(sourceMaps[documentName]) { "missing source map for $documentName" }
    return locationPrefix(documentName, sm.resolve(loc))
}
