package xdl.eval

/** A defaults cell whose contributors conflict. */
data class PoisonedCell(
    val propertyName: String,
    val contributors: List<PoisonContributor>,
    val detail: String,
    val layer: String? = null,
) : DefaultsCell
