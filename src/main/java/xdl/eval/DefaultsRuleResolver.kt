package xdl.eval

import xdl.data.ast.NamedBlock

/** Resolves one defaults rule of a `[default]` list to its entry, or null when it cannot. */
fun interface DefaultsRuleResolver {
    fun resolve(registry: SchemaRegistry, rule: NamedBlock): EffectiveDefaultsEntry?
}

/** The defaults rules one document writes. */
data class DefaultsInput(val documentName: String, val rules: List<NamedBlock>)
