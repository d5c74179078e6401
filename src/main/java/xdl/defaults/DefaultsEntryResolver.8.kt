package xdl.defaults

import xdl.data.ast.NamedBlock
import xdl.eval.ActivationPath
import xdl.eval.BodyEvaluator
import xdl.eval.DefaultsCell
import xdl.eval.DefaultsEnvironment
import xdl.eval.EffectiveDefaultsEntry
import xdl.eval.EvalError
import xdl.eval.ExtensibleScope
import xdl.eval.ResolvedExtension
import xdl.eval.ResolvedRecord
import xdl.eval.ResolvedRoot
import xdl.eval.ResolvedTrait
import xdl.eval.ScopeKey

/**
 * Each resolver is bound to one layer name, fixed at construction.
 */
public class DefaultsEntryResolver(private val layer: String) {

    /** A marked cell applied along an activation path, with its optional origin and nesting depth. */
    public class AppliedMark(
        public val path: ActivationPath,
        public val name: String,
        public val by: String?,
        public val depth: Int = 0,
    )

    /** An inherited-Poison edge: the cells it targets, the conflicting key [name] and the applied [cell]. */
    public class InheritedPoison(
        public val targets: List<CellTarget>,
        public val name: String,
        public val cell: DefaultsCell,
    )

    /** One contribution of a rule's [value] under [name] to the given cell [targets]. */
    public class LeafContribution(
        public val targets: List<CellTarget>,
        public val name: String,
        public val value: EntryValue,
        public val plane: Plane = Plane.Written,
    )

    /** The kind of resolved scope a rule matched. */
    private sealed interface Match {
        /**
         * Since Match is sealed, a when over it is exhaustive without an else branch. As data
         * classes, two matches that wrap equal scopes compare equal.
         */
        data class Root(val t: ResolvedRoot) : Match
        data class Ext(val e: ResolvedExtension) : Match
        data class Trt(val t: ResolvedTrait) : Match
        data class Rec(val r: ResolvedRecord) : Match
    }

    /**
     * A resolved defaults rule plus its per-field contributions, rank, fan-out,
     * ext-op activations, inherited-Poison edges and applied marks.
     */
    public class ResolvedRule(
        public val sourceRule: NamedBlock,
        public val effective: EffectiveDefaultsEntry,
        public val fanOut: List<ExtensibleScope>,
        public val rank: Int,
        public val keyLabel: String,
        public val contributions: List<LeafContribution>,
        public val extActivations: List<ExtActivation>,
        public val inheritedPoisons: List<InheritedPoison>,
        public val appliedMarks: List<AppliedMark> = emptyList(),
    )

    /** The resolved rules together with the errors collected while resolving them. */
    public class ResolvedRuleList(
        public val entries: List<ResolvedRule>,
        public val errors: List<EvalError>,
    )

    /** A value referenced from another defaults [layer] through the record [scope]. */
    private class ValueReference(
        val scope: ResolvedRecord,
        val layer: DefaultsEnvironment,
    )

    /** State kept while walking one rule body. */
    private class WalkContext(
        val doc: String,
        val ruleKey: ScopeKey,
        val bodyEval: BodyEvaluator,
        val errors: MutableList<EvalError>,
        val contributions: MutableList<LeafContribution>,
        val activations: MutableList<ExtActivation>,
        val inheritedPoisons: MutableList<InheritedPoison>,
        val appliedMarks: MutableList<AppliedMark> = ArrayList(),
    ) {
        /**
         * Starts null and is the only var here. The error, contribution, activation and poison
         * lists are held by reference, so anything appended through this context reaches the
         * caller's lists. Only appliedMarks gets a fresh list per context when none is passed.
         */
        var silent: WalkContext? = null
    }
}
