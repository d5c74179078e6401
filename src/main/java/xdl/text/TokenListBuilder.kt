/*
 * Tokens are appended to parallel arrays, and build wraps those same arrays without copying.
 */
package xdl.text

class TokenListBuilder(initialCapacity: Int) {
    private var packed = LongArray(initialCapacity.coerceAtLeast(MIN_CAPACITY))
    private var payloads = arrayOfNulls<Any>(initialCapacity.coerceAtLeast(MIN_CAPACITY))
    private var n = 0

    fun add(ordinal: Int, loc: Int, length: Int, payload: Any? = null) {
        // Both arrays double together when full, and starting at MIN_CAPACITY keeps n * 2 above
        // zero.
        if (n == packed.size) {
            packed = packed.copyOf(n * 2)
            payloads = payloads.copyOf(n * 2)
        }
        packed[n] = TokenList.pack(ordinal, loc, length)
        payloads[n] = payload
        n++
    }

    fun build(): TokenList = TokenList(packed, payloads, n)
}
