package xdl.eval

/** The folded value of one map key across the levels that mention it. */
sealed interface MapValueFold {
    /** The topmost scalar, and every scalar mention. */
    data class ScalarValue(val value: EffectiveValue, val originIndex: Int, val mentions: List<ScalarMention>) : MapValueFold

    data class ListValue(val fold: ListFoldResult, val descriptors: List<ListDescriptor>, val originIndices: List<Int>) : MapValueFold

    data class MapValue(val fold: MapFoldResult, val descriptors: List<MapDescriptor>, val originIndices: List<Int>) : MapValueFold

    data class RecordMerge(val type: ResolvedType, val leaves: List<Pair<String, MapValueFold>>, val originIndex: Int) : MapValueFold
}
