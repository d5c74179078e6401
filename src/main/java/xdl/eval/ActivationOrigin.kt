package xdl.eval

/**
 * Origin metadata for one flattened activation: enough to trace a content leaf back to the
 * document and source location it was assembled from.
 *
 * - [documentName] — the name of the contributing document.
 * - [layer] — the declaring layer key.
 * - [loc] / [endLoc] — start and end offsets of the contributing source span.
 */
public data class ActivationOrigin(
    val documentName: String,
    val loc: Int,
    val endLoc: Int,
    val layer: String,
)
