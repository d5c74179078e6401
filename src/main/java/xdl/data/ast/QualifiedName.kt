package xdl.data.ast

/** A dotted name, `a.b.x`. */
data class QualifiedName(
    val parts: List<Identifier>,
    override val loc: Int,
    override val endLoc: Int,
) : DataNode {
    val isQualified: Boolean get() = parts.size > 1
    val text: String get() = parts.joinToString(".") { it.name }
    val last: Identifier get() = parts.last()
}

/** A block head as written: its components joined by ` & `. */
fun headText(head: List<QualifiedName>): String = head.joinToString(" & ") { it.text }
