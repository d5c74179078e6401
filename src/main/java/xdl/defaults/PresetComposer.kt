package xdl.defaults

import xdl.eval.ActivationPath
import xdl.eval.AppliedPreset
import xdl.eval.DefaultsEnvironment
import xdl.eval.ExtensibleScope

/**
 * Record preset [name] as applied at the root activation path of [scope].
 * Every already-applied preset that has no `by` attribution yet is
 * attributed to [name].
 */
private fun markApplied(
    environment: DefaultsEnvironment,
    name: String,
    scope: ExtensibleScope,
): DefaultsEnvironment {
    // LinkedHashMap keeps the environment's path order.
    val marks = LinkedHashMap<ActivationPath, Map<String, AppliedPreset>>()
    for ((path, applied) in environment.appliedPresetsByPath()) {
        marks[path] = applied.mapValues { (_, a) ->
            if (a.by == null) a.copy(by = name) else a
        }
    }
    val root = ActivationPath.of(scope)
    // Added after the loop with by = null, so this preset stays unattributed until the next
    // markApplied call attributes it.
    marks[root] = (marks[root] ?: emptyMap()) + (name to AppliedPreset(by = null))
    return environment.withAppliedPresets(marks)
}
