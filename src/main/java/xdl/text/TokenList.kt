/*
 * Each token is stored as one long that packs an 8-bit kind, a 32-bit location and a 24-bit
 * length. A parallel array holds an optional payload, and index i reads both.
 */
package xdl.text

internal const val MIN_CAPACITY = 16

class TokenList(
    private val packed: LongArray,
    private val payloads: Array<Any?>,
    val size: Int,
) {
    // Unpack bits 63-56 (kind) | bits 55-24 (loc) | bits 23-0 (length).
    fun kindOrdinal(i: Int): Int = (packed[i] ushr KIND_SHIFT).toInt() and KIND_MASK
    /**
     * Masking before toInt lets any Int location, negative ones included, round-trip through pack.
     */
    fun loc(i: Int): Int = ((packed[i] ushr LOC_SHIFT) and LOC_MASK).toInt()
    fun length(i: Int): Int = (packed[i] and LENGTH_MASK).toInt()
    /**
     * The end is exclusive, so loc 10 with length 5 gives 15.
     */
    fun end(i: Int): Int = loc(i) + length(i)
    fun payload(i: Int): Any? = payloads[i]

    companion object {
        private const val KIND_BITS = 8
        private const val LOC_BITS = 32
        private const val LENGTH_BITS = 24
        private const val KIND_SHIFT = LOC_BITS + LENGTH_BITS
        private const val LOC_SHIFT = LENGTH_BITS
        private const val LENGTH_MASK = (1L shl LENGTH_BITS) - 1
        private const val LOC_MASK = (1L shl LOC_BITS) - 1
        private const val KIND_MASK = (1 shl KIND_BITS) - 1

        /**
         * Each field is cut to its width, so a length of 2^24 or more keeps only its low 24 bits.
         */
        internal fun pack(ordinal: Int, loc: Int, length: Int): Long {
            return (ordinal.toLong() shl KIND_SHIFT) or
                ((loc.toLong() and LOC_MASK) shl LOC_SHIFT) or
                (length.toLong() and LENGTH_MASK)
        }
    }
}
