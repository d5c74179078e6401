package xdl.defaults

import xdl.eval.DefaultsEnvironment

/**
 * Stamps the provisional applications of preset [name] at [scope] in [effective]
 * with the winners of a merge over the environment's scopes.
 */
internal fun markApplied(
    effective: DefaultsEnvironment,
    name: String,
    scope: xdl.eval.ExtensibleScope,
): DefaultsEnvironment {
    val provisionalRows = effective.applications.filter { it.presetKey == name && it.scope == scope }
    // Entries are quote-wrapped for the merge.
    val instances = provisionalRows.map { "\"${it.entry}\"" }
    // An absent global scope contributes no values.
    val global = effective.scopes[GlobalScope]?.properties.orEmpty()
    val bySlot = mutableMapOf<xdl.eval.Slot, LevelMergeEngine.Instance>()
    for (instance in instances) {
        // The three callbacks are no-ops. A null merge skips the instance, and a later instance
        // for the same slot replaces an earlier one.
        LevelMergeEngine.mergeInstance(
            instance,
            scope,
            effective.scopes[GlobalScope],
            effective.scopes[scope],
            effective.scopes[NoneScope],
            { }, { }, { },
        )?.let { merged -> bySlot[merged.slot] = merged }
    }
    // Keeps only slots whose raw key equals the pair of normalized name and the global element
    // value, with an empty string standing in when global has no value.
    val stampable = bySlot.filterKeys { slot ->
        slot.norm to (global[slot.norm]?.get(slot.element) ?: "") == slot.rawKey
    }
    // A winner's row carries its declaring rule's coordinates and leading comment.
    val rows = provisionalRows.map { app ->
        stampable[app.entry]?.let { instance ->
            val win = instance.window
            val headComment = win.rule?.let { doc -> declaringBodyRunDoc(doc, effective.sourceFiles) }
            // A zero-width window is nudged one offset forward to land inside its
            // enclosing node.
            val commentAnchor = if (win.hi > win.lo) win else win.lo + 1..win.hi + 1
            app.copy(
                effectiveOffset = win.lo,
                effectiveEndOffset = win.hi,
                effectiveIsNone = instance.state == LevelMergeEngine.AtomState.NoneState,
                declaringDocument = win.document,
                declaringPath = xdl.ide.rules.PathCodec.encode(win.path),
                headComment = headComment,
                commentReach = xdl.ide.rules.DocTriviaIndex
                    .forDoc(effective.sourceFiles, win.document, commentAnchor)?.reachesOutwardBinding ?: false,
            )
        } ?: app
    }
    // Stamped rows come first, followed by all other applications.
    return effective.copy(applications = rows + effective.applications.filter { it !in provisionalRows })
}
