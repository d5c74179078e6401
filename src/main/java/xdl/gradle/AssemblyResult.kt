package xdl.gradle

import xdl.eval.EvalError
import xdl.eval.SchemaRegistry
import xdl.text.SourceMap

/**
 * Result of assembling schemas: the schema registry when successful, or the collected [EvalError]s together with the
 * per-document source maps and the formatted diagnostics when assembly failed.
 */
internal sealed interface AssemblyResult {
    /**
     * Success carries only the registry. Errors and diagnostics exist only on the failed case.
     */
    data class Assembled(
        val registry: SchemaRegistry,
    ) : AssemblyResult

    /**
     * Source maps are kept per document alongside the errors, so each error can be traced to its
     * schema text.
     */
    data class Failed(
        val errors: List<EvalError>,
        val schemaSourceMaps: Map<String, SourceMap>,
        val diagnostics: String,
    ) : AssemblyResult
}
