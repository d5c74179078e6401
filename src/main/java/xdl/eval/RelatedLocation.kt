package xdl.eval

/** A second site a diagnostic points to, with what happens there. */
data class RelatedLocation(
    val documentName: String,
    val loc: Int,
    val endLoc: Int,
    val message: String,
)
