package xdl.eval.internal

import xdl.eval.ResolvedRoot

/** How a config names a root's block among the roots that share its block name. */
object BlockNames {
    /**
     * The bare block name when [root] is its only declarer; else `package.blockName`, as
     * `rootsAtTopLevel` reads it; null when that too is shared or the root has no package.
     */
    fun spellingOf(root: ResolvedRoot, declarers: List<ResolvedRoot>): String? {
        if (declarers.size <= 1) return root.blockName
        val pkg = root.qname.parts.dropLast(1)
        if (pkg.isEmpty() || declarers.count { it.qname.parts.dropLast(1) == pkg } > 1) return null
        return (pkg + root.blockName).joinToString(".")
    }
}
