package xdl.eval

/** One step into a nested container value: a map key or a record leaf. */
sealed interface PoisonPathStep {
    data class Key(val key: EffectiveValue) : PoisonPathStep

    data class Leaf(val name: String) : PoisonPathStep
}
