package xdl.eval

/** A warning found while building the registry or checking schemas and configs against it. */
data class RegistryWarning(
    val loc: Int,
    val documentName: String,
    val message: String,
    val endLoc: Int = loc,
    val code: String? = null,
    val relatedLocations: List<RelatedLocation> = emptyList(),
)
