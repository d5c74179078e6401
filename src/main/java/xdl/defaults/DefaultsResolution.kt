package xdl.defaults

import xdl.eval.DefaultsEnvironment
import xdl.eval.DefaultsRuleResolver

/**
 * Everything a consume phase needs from one defaults resolution: the [environment], the
 * preset table it composed, and the [ruleResolver] reading each rule's effect. [layers]
 * and [authority] keep the precedence the resolution was composed under; a resolution
 * built without them starts as a single layer with no authority.
 */
public class DefaultsResolution(
    public val environment: DefaultsEnvironment,
    public val ruleResolver: DefaultsRuleResolver,
    /** The preset table composed alongside the environment. */
    public val presets: PresetTable = PresetTable.EMPTY,
    internal val layers: Layers = Layers.single(LayerId("single")),
    internal val authority: AuthorityOrder = AuthorityOrder.NONE,
)
