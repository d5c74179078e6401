/*
 * Enumerates three operations: SEED, RESET and RESTRICT.
 */
package xdl.eval

enum class SeedOp {

    SEED,

    RESET,

    RESTRICT,
}
