package xdl.eval

/** The primitive types of the schema language. */
enum class PrimitiveKind { Bool, Int, Float, String, Symbol }
