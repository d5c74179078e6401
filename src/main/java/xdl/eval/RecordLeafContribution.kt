package xdl.eval

/**
 * Per-leaf-key content for a record-shaped contributor: the leaf's *key*, and the
 * value [contribution] that leaf carried. The key is data, never a dotted path into
 * the value, so an embedded `.` in it is never re-interpreted. [nameLoc]/[nameEndLoc]
 * mark where the key was written in the supplying layer's source — a *key* span,
 * never the value. `-1` = unknown.
 */
data class RecordLeafContribution(
    val name: String,
    val contribution: MapValueContribution,
    val nameLoc: Int = -1,
    val nameEndLoc: Int = -1,
)
