package xdl.eval

import xdl.data.ast.ConfigFile
import xdl.eval.internal.EvaluatorImpl
import xdl.text.SourceMap

/**
 * The XDL evaluator. Produces a fully-structured Effective Definition from a
 * config file and a schema registry.
 */
object Evaluator {

    /**
     * Evaluates [configFile] against [registry] to an Effective Definition.
     *
     * Every failure found is returned as an [EvalError]; a successful
     * evaluation yields a [EffectiveDefinition] with no errors.
     */
    fun evaluate(
        registry: SchemaRegistry,
        configFile: ConfigFile,
        sourceMap: SourceMap,
        defaults: DefaultsEnvironment = DefaultsEnvironment.EMPTY,
        defaultsRuleResolver: DefaultsRuleResolver? = null,
        presetResolver: PresetResolver = noPresets,
    ): EvaluationResult =
        EvaluatorImpl(registry, configFile, defaults, defaultsRuleResolver, presetResolver).evaluate()

    /**
     * Evaluates [configFile] against [registry] to an Effective Definition,
     * restricted to the nested regions selected by [only].
     */
    fun evaluateSelectingNested(
        registry: SchemaRegistry,
        configFile: ConfigFile,
        sourceMap: SourceMap,
        only: Set<String>,
        defaults: DefaultsEnvironment = DefaultsEnvironment.EMPTY,
        defaultsRuleResolver: DefaultsRuleResolver? = null,
        presetResolver: PresetResolver = noPresets,
    ): EvaluationResult =
        EvaluatorImpl(registry, configFile, defaults, defaultsRuleResolver, presetResolver).evaluate(only)

    /**
     * A [BodyEvaluator] over [registry] and [presetResolver], backed by an
     * empty config file and the empty defaults environment.
     */
    fun bodyEvaluator(
        registry: SchemaRegistry,
        presetResolver: PresetResolver = noPresets,
    ): BodyEvaluator =
        EvaluatorImpl(
            registry,
            ConfigFile(emptyList(), 0, 0),
            DefaultsEnvironment.EMPTY,
            presetResolver = presetResolver,
        )
}
