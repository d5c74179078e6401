package xdl.eval

/**
 * A read-only [List] view that maps every index in `[0, size)` to the SAME element,
 * without materializing any per-slot backing.
 */
public class ConstantValueView<T>(
  override val size: Int,
  private val value: T,
) : AbstractList<T>() {
  override fun get(index: Int): T {
    // Without this check every index, even a negative one, would return the value.
    if (index < 0 || index >= size) throw IndexOutOfBoundsException("index: $index, size: $size")
    return value
  }
}
