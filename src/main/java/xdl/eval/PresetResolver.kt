package xdl.eval

/**
 * The presets a config may invoke: at the top level (a root preset), as a record value, as an
 * extension activation, or as a rule head.
 */
interface PresetResolver {
    fun topLevelNames(): List<String> = emptyList()

    fun valueNames(): List<String> = emptyList()

    fun activationNames(): List<String> = emptyList()

    fun resolveTopLevel(name: String): PresetResolution? = null

    fun resolveValue(name: String, current: DefaultsEnvironment): PresetResolution? = null

    fun resolveActivation(name: String, current: DefaultsEnvironment): PresetResolution? = null

    fun resolveRuleHead(name: String): PresetResolution? = null

    fun presetsIncludedBy(name: String): Set<String> = emptySet()

    /** Why [name] cannot be invoked here, or null when nothing forbids it. */
    fun unavailableReason(name: String): String? = null
}

/** What a preset name resolves to. */
sealed interface PresetResolution {
    /** The preset's [target] scope and the environment its values come from. */
    data class Found(val target: ExtensibleScope, val environment: DefaultsEnvironment, val name: String) : PresetResolution

    data class Poisoned(val contributors: List<PoisonContributor>, val detail: String) : PresetResolution

    /** The preset exists but is bound to a scope of another kind. */
    data class WrongKind(val kindLabel: String, val scopeName: String) : PresetResolution
}

/** The resolver of a config without presets. */
val noPresets: PresetResolver = object : PresetResolver {}
