package xdl.eval

/**
 * Source site of one fold contributor at a container member: the document and the
 * [loc]/[endLoc] range where it was written, its layer and label, scope rank, scope,
 * optional preset, the contributor's name and, if any, the fold identity it was folded at.
 */
data class ContainerOrigin(
  val documentName: String,
  val loc: Int,
  val endLoc: Int,
  val layer: String,
  val label: String,
  val rank: Int = 0,
  val scope: ScopeKey,
  val preset: String? = null,
  val contributor: String,
  /** Fold identity of the reduction this contributor came from, or null when there is none. */
  val foldedAt: FoldIdentity? = null,
)
