package xdl.eval

/** A list-key run of contributing values whose contributions folded. */
data class ListComposedCell(
    val origins: List<ContainerOrigin>,
    /**
     * Per-origin descriptor for SIZE lookups and config REBUILD.
     */
    val descriptors: List<ListDescriptor>,
    /**
     * The raw descriptor-fold result (ordered elements, removed
     * elements and fold-recorded no-op removes).
     */
    val fold: ListFoldResult,
    /**
     * The cell's poison; null for a clean cell.
     */
    val cellPoison: ContainerPoison?,
    /**
     * Per-origin reachable set of origin indices; null when no origin
     * can be ruled out.
     */
    val reachableBelow: List<List<Int>>? = null,
    /**
     * The origins whose emission failed to resolve. Empty for a clean
     * cell.
     */
    val poisonedOrigins: List<ContainerOrigin> = emptyList(),
    /**
     * The descriptors carried by [poisonedOrigins]. Empty for a clean
     * cell.
     */
    val poisonedDescriptors: List<ListDescriptor> = emptyList(),
) : ComposedCell
