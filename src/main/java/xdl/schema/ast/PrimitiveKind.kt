package xdl.schema.ast

/** The primitive types `bool int float string symbol`. */
enum class PrimitiveKind { Bool, Int, Float, String, Symbol }
