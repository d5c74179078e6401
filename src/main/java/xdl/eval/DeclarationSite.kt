package xdl.eval

/**
 * The site that declared something: a document name plus the [loc]/[endLoc] range within it.
 */
data class DeclarationSite(
  val documentName: String,
  val loc: Int,
  val endLoc: Int,
)
