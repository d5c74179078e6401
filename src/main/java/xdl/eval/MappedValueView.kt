package xdl.eval

/**
 * A lazy view of [source] through [transform]. A null result stands for an entry with no value
 * (a poisoned map entry), which readers check for.
 */
class MappedValueView<S, T>(private val source: List<S>, private val transform: (S) -> T?) : AbstractList<T>() {
    override val size: Int get() = source.size

    @Suppress("UNCHECKED_CAST")
    override fun get(index: Int): T = transform(source[index]) as T
}
