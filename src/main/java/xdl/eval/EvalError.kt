package xdl.eval

/** A located error in a schema or a config; [code] and [data] serve tools. */
data class EvalError(
    val loc: Int,
    val documentName: String,
    val message: String,
    val endLoc: Int = loc,
    val code: String? = null,
    val data: DiagnosticData? = null,
)
