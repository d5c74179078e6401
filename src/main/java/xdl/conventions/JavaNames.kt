package xdl.conventions

/** The shared policy for turning schema names into Java names. */
object JavaNames {
    private val RESERVED = setOf(
        "abstract", "assert", "boolean", "break", "byte", "case", "catch", "char", "class", "const",
        "continue", "default", "do", "double", "else", "enum", "extends", "final", "finally", "float",
        "for", "goto", "if", "implements", "import", "instanceof", "int", "interface", "long", "native",
        "new", "package", "private", "protected", "public", "return", "short", "static", "strictfp",
        "super", "switch", "synchronized", "this", "throw", "throws", "transient", "try", "void",
        "volatile", "while", "true", "false", "null", "_",
    )

    /** [name] as a Java identifier: other characters become `_`, and a reserved word gets a trailing `_`. */
    fun javaName(name: String): String {
        val out = buildString(name.length) {
            name.forEachIndexed { i, c ->
                append(if (if (i == 0) Character.isJavaIdentifierStart(c) else Character.isJavaIdentifierPart(c)) c else '_')
            }
        }
        return if (out in RESERVED) "${out}_" else out
    }

    /** Null when [ref] is a dotted Java class name, else why it is not. */
    fun classRefProblem(ref: String): String? {
        for (part in ref.split('.')) {
            val valid = part.isNotEmpty() && Character.isJavaIdentifierStart(part[0]) && part.all(Character::isJavaIdentifierPart)
            if (!valid) return "'$ref' is not a Java class name: '$part' is not a Java identifier"
            if (part in RESERVED) return "'$ref' is not a Java class name: '$part' is a reserved word"
        }
        return null
    }
}
