package xdl.eval

/** Why a value is poisoned. */
enum class PoisonKind {
    /** Incomparable contributors disagree on the value. */
    Conflict,

    /** A reset sits above a restrict of the same value. */
    StructuralWindowInversion,

    /** Two restricts of the same value disagree. */
    StructuralRestrictCollision,
}
