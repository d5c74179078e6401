package xdl.data.ast

/** A bare name in value position, such as a preset-map key. */
data class IdentifierValue(val name: String, override val loc: Int, override val endLoc: Int) : Value
