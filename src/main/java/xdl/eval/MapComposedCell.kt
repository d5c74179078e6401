package xdl.eval

/** A composed map cell: per-origin descriptors plus the composed result. */
data class MapComposedCell(
    val origins: List<ContainerOrigin>,
    val descriptors: List<MapDescriptor>,
    val fold: MapFoldResult,
    val cellPoison: ContainerPoison?,
    val leafPoisons: List<LeafPoison> = emptyList(),
    /** Null when no reachability is recorded for this cell. */
    val reachableBelow: List<List<Int>>? = null,
    val orderPoisons: List<MapOrderPoison> = emptyList(),
    val poisonedOrigins: List<ContainerOrigin> = emptyList(),
    val poisonedDescriptors: List<MapDescriptor> = emptyList(),
) : ComposedCell
