package xdl.eval

/**
 * A resolved map's image: its [seed] (null when there is none) with the seed's size and value image, the PUTs' size
 * and value image, and the value keys of the REMOVE, seed, PUT and sort contributions.
 */
class MapImage(
    val seed: SeedOp?,
    val seedSize: Int,
    val seedImage: Map<Any, MapValueContribution>,
    val putSize: Int,
    val putImage: Map<Any, MapValueContribution>,
    val removeValueKeys: List<Any>,
    val seedValueKeys: List<Any>,
    val putValueKeys: List<Any>,
    val sortValueKeys: List<Any>
)
