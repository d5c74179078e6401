package xdl.eval

import xdl.text.SourceMap

/** The outcome of building a [SchemaRegistry]. */
sealed interface RegistryBuildResult {
    data class Built(val registry: SchemaRegistry) : RegistryBuildResult

    /** The errors, and the source maps of every schema so that they can be located. */
    data class Errors(val errors: List<EvalError>, val schemaSourceMaps: Map<String, SourceMap>) : RegistryBuildResult
}
