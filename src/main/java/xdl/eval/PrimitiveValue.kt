package xdl.eval

/** A primitive value of a config or a schema literal; [v] is the value. */
sealed interface PrimitiveValue {
    data class Bool(val v: Boolean) : PrimitiveValue

    data class Int(val v: Long) : PrimitiveValue

    data class Float(val v: Double) : PrimitiveValue

    data class Str(val v: String) : PrimitiveValue

    data class Sym(val v: String) : PrimitiveValue
}
