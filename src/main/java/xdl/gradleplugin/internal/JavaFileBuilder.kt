package xdl.gradleplugin.internal

/**
 * One generated Java file of [packageName] declaring the top-level type [typeName]: its imports
 * and its body. A referenced type is imported when its simple name is free, and written
 * qualified otherwise.
 */
class JavaFileBuilder(private val packageName: String, typeName: String) {
    private val imports = sortedSetOf<String>()
    private val packageOf = hashMapOf(typeName to packageName)
    val body = StringBuilder()

    /** The text that names the type [simpleName] of [typePackage] here. */
    fun typeRef(simpleName: String, typePackage: String, loc: Int): String {
        val taken = packageOf.getOrPut(simpleName) {
            if (typePackage != packageName) imports += "$typePackage.$simpleName"
            typePackage
        }
        if (taken == typePackage) return simpleName
        if (typePackage.isEmpty()) throw RenderFailure(loc, "type '$simpleName' of the unnamed package cannot be named in package '$packageName'")
        return "$typePackage.$simpleName"
    }

    fun build(): String = buildString {
        if (packageName.isNotEmpty()) append("package $packageName;\n\n")
        imports.forEach { append("import $it;\n") }
        if (imports.isNotEmpty()) append('\n')
        append(body)
    }
}
