package xdl.eval

/** One side of a conflict: who contributed, where, and the value as rendered. */
data class PoisonContributor(
    val label: String,
    val documentName: String,
    val loc: Int,
    val endLoc: Int,
    val value: String? = null,
)

/** The related locations of a conflict's contributors. */
fun relatedLocations(contributors: List<PoisonContributor>): List<RelatedLocation> =
    contributors.map { RelatedLocation(it.documentName, it.loc, it.endLoc, it.value?.let { v -> "${it.label} = $v" } ?: it.label) }
