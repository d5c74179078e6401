package xdl.eval

/**
 * Poison of a container emission whose [contributors] disagree, with a [detail] message.
 * [anchorDocumentName], [anchorLoc] and [anchorEndLoc] carry the source anchor to report at.
 *
 * [escapes] lists the escape labels attached to the poison.
 */
data class ContainerPoison(
    val contributors: List<PoisonContributor>,
    val detail: String,
    val anchorDocumentName: String,
    val anchorLoc: Int,
    val anchorEndLoc: Int,
    val escapes: List<String> = emptyList(),
)
