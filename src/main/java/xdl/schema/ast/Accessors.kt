package xdl.schema.ast

// ═══════════════════════════════════════════════════════════════════════════
// Convenience Accessors
// ═══════════════════════════════════════════════════════════════════════════

/** Package name parts ("alpha.beta" → ["alpha", "beta"]). Empty when the file has no package declaration. */
val SchemaFile.packageParts: List<String>
    get() = pkg?.name?.parts?.map { it.name } ?: emptyList()

/** Import paths as string lists. */
val SchemaFile.importParts: List<List<String>>
    get() = imports.map { imp -> imp.name.parts.map { it.name } }

/** Package name collapsed into dotted form; empty string when the file has no package declaration. */
val SchemaFile.packageName: String
    get() = packageParts.joinToString(".")

/** Package name in dotted form, or null when the file has no package declaration. */
val SchemaFile.packageNameOrNull: String?
    get() = pkg?.name?.parts?.joinToString(".") { it.name }
