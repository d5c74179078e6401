package xdl.gradleplugin

/** The output of [Codegen.generate]: the generated Java sources keyed by relative path, the facade count and warnings. */
data class CodegenOutput(
    val javaFiles: Map<String, String>,
    val facadeCount: Int,
    val warnings: List<String> = emptyList(),
)
