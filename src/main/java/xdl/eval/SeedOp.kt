package xdl.eval

internal enum class SeedOp {

    SEED,

    RESET,

    RESTRICT,
}
