package xdl.gradleplugin.internal

import xdl.conventions.JavaNames

/** Maps a symbol name to a Java enum constant name: `.` becomes `_`, a `-` is dropped and upper-cases
 *  a directly following ASCII letter, and the result goes through the shared Java-name policy. */
internal object EnumConstantNames {
    fun constantName(symbol: String): String = JavaNames.javaName(
        buildString(symbol.length) {
            var afterDash = false
            for (c in symbol) {
                // A dash is never written, and any non-dash character clears the flag, so `x-1`
                // becomes `x1`.
                if (c == '-') afterDash = true
                else {
                    // For example, `a.b-c` becomes `a_bC` before the Java-name policy.
                    append(if (c == '.') '_' else if (afterDash && (c in 'a'..'z' || c in 'A'..'Z')) c.uppercaseChar() else c)
                    afterDash = false
                }
            }
        },
    )
}
