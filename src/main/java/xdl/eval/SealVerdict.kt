/*
 * Lists the three verdicts a seal window can carry.
 */
package xdl.eval

enum class SealVerdict {

    CLEAN,

    WINDOW_INVERSION,

    RESTRICT_COLLISION,
}
