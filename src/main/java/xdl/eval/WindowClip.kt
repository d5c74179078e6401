package xdl.eval

/**
 * A clipped composition window: the floor and lock origins, with the
 * number of unobserved elements below and above the window.
 */
data class WindowClip(
    val floorOrigin: CompositionOrigin?,
    val unobservedBelow: Int,
    val lockOrigin: CompositionOrigin?,
    val unobservedAbove: Int,
)
