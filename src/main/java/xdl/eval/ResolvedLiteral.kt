package xdl.eval

/** A schema literal (a property default) with its value. */
sealed interface ResolvedLiteral

data class ResolvedBoolLiteral(val value: Boolean) : ResolvedLiteral

data class ResolvedIntLiteral(val value: Long) : ResolvedLiteral

data class ResolvedFloatLiteral(val value: Double) : ResolvedLiteral

data class ResolvedStringLiteral(val value: String) : ResolvedLiteral

data class ResolvedSymbolLiteral(val value: String) : ResolvedLiteral
