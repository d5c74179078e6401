package xdl.eval

/** A type after name resolution: what a property or a union branch holds. */
sealed interface ResolvedType
