/*
 * Records a scalar value with its origin index and seed flag.
 */
package xdl.eval

data class ScalarMention(
    val value: EffectiveValue,
    val originIndex: Int,
    val fromSeed: Boolean,
)
