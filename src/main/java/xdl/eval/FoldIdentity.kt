package xdl.eval

/** Identifies a single override winner / lock publisher / lock violator. */
data class FoldIdentity(val layer: String, val contributor: String, val rank: Int)
