package xdl.eval

/**
 * How a surviving element entered the fold:
 *
 *  - [PREPEND] — from a descriptor's `prepend` entries.
 *  - [SEED] — from a seed's elements.
 *  - [APPEND] — from a descriptor's `append` entries.
 */
enum class ListFoldOp { PREPEND, SEED, APPEND }
