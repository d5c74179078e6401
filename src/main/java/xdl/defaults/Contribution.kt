package xdl.defaults

import xdl.data.ast.NamedBlock

/**
 * One defaults contribution: the rules one input batch declared, in its own authored
 * order, placed at a layer and contributor.
 */
public class Contribution(
    public val layer: LayerId,
    public val contributor: ContributorId,
    /** The file the batch came from, for diagnostics. */
    public val documentName: String,
    public val rules: List<NamedBlock>,
    /**
     * Named rule presets the contributing file declared; other presets reference them by
     * name.
     */
    public val presetRules: List<NamedRule> = emptyList(),
)
