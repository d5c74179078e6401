package xdl.eval.internal

import xdl.eval.DefaultsRuleResolver

/** The name of the configuration document. */
public const val CONFIG_DOCUMENT_NAME: String = "config"

/** A [DefaultsRuleResolver] that never resolves a rule. */
internal val DefaultDefaultsRuleResolver: DefaultsRuleResolver =
    DefaultsRuleResolver { _, _ -> null }

/** Operation names of a list construction. */
internal val LIST_OPS: Set<String> = linkedSetOf("seed", "prepend", "append", "remove", "reset", "restrict")

/** Operation names of a map construction. */
internal val MAP_OPS: Set<String> = linkedSetOf("seed", "put", "sort", "remove", "reset", "restrict")

private const val LINEAR_SCAN_MAX = 16

/**
 * CHAIN_STEP, CHAIN_SCOPE and CHAIN_CURSORS are offsets 0 to 2 within a group of CHAIN_STRIDE
 * slots, so adding an offset needs a larger stride.
 */
private const val CHAIN_STRIDE = 3
private const val CHAIN_STEP = 0
private const val CHAIN_SCOPE = 1
private const val CHAIN_CURSORS = 2

/** Seed operation names. */
internal val SEED_OPS: Set<String> = setOf("seed", "reset", "restrict")

private const val CHAIN_INITIAL = 12
