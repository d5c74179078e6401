package xdl.defaults

import xdl.eval.ActivationPath
import xdl.eval.ContainerOrigin
import xdl.eval.DefaultsCell
import xdl.eval.DefaultsEnvironment
import xdl.eval.EffectiveValue
import xdl.eval.ExtensibleScope
import xdl.eval.MapDescriptor
import xdl.eval.ResolvedProperty
import xdl.eval.ResolvedType
import xdl.eval.ScopeKey

/**
 * Each resolver is bound to one layer name, fixed at construction.
 */
internal class DefaultsEntryResolver(
    private val layer: String,
) {
    /**
     * Sealed, so a `when` over entry values must cover all three kinds or have an else branch.
     */
    sealed interface EntryValue {

        /**
         * Unlike the other kinds, this does not implement Restamped. Display comes from the
         * optional displayOrigin, and inheritance defaults to no source at level 0.
         */
        data class MapContribution(
            val descriptor: MapDescriptor,
            val documentName: String,
            val loc: Int,
            val endLoc: Int,
            val scope: ScopeKey,
            val displayOrigin: ContainerOrigin? = null,
            val inheritedFrom: Any? = null,
            val inheritedLevel: Int = 0,
        ) : EntryValue

        /** Entry values that can override their display layer and/or preset name. */
        sealed interface Restamped {
            /**
             * Both implementations default these to null.
             */
            val displayLayer: String?
            val preset: String?
        }

        data class RecordPresence(
            val documentName: String,
            val loc: Int,
            val endLoc: Int,
            val scope: ScopeKey,
            override val displayLayer: String? = null,
            override val preset: String? = null,
        ) : EntryValue, Restamped

        /**
         * scalarValue is nullable, so a branch can be recorded without a scalar.
         */
        data class UnionBranch(
            val branch: ResolvedType,
            val scalarValue: EffectiveValue?,
            val documentName: String,
            val loc: Int,
            val endLoc: Int,
            val scope: ScopeKey,
            override val displayLayer: String? = null,
            override val preset: String? = null,
        ) : EntryValue, Restamped
    }

    /** One resolved (key, property) head plus its fan-out and scope info. */
    class HeadResolution(
        val fanOut: List<ExtensibleScope>,
        val validProps: List<ResolvedProperty>,
        val key: ScopeKey,
        val rank: Int,
        val declaringLabel: String,
        /** Layer the container is inherited from, null = declared here. */
        val inheritedLayer: DefaultsEnvironment? = null,
    )

    /** Inherited entry hidden by this layer, with the cell targets it affects. */
    class InheritedPoison(
        val targets: MutableList<CellTarget>,
        val name: String,
        val cell: DefaultsCell,
    )

    /** One activation path with its declaration coordinates and apply layer. */
    class ExtActivation(
        val path: ActivationPath,
        val documentName: String,
        val loc: Int,
        val endLoc: Int,
        val layer: String,
    )

}
