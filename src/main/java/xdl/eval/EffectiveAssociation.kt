/*
 * Models an effective value exposed as separate key, value and origin lists.
 */
package xdl.eval

sealed interface EffectiveAssociation : EffectiveValue {
    val keys: List<EffectiveValue>
    val values: List<EffectiveValue>
    val origins: List<CompositionOrigin>
}
