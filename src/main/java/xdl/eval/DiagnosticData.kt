package xdl.eval

/** Structured data attached to a diagnostic. */
sealed interface DiagnosticData {
    /** Names to offer in place of the one written. */
    data class Suggestions(val names: List<String>) : DiagnosticData
}
