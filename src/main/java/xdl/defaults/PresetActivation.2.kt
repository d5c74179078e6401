package xdl.defaults

import xdl.eval.ContainerOrigin
import xdl.eval.DefaultsCell
import xdl.eval.DefaultsEnvironment
import xdl.eval.ListComposedCell
import xdl.eval.MapComposedCell
import xdl.eval.PoisonedCell
import xdl.eval.PresetResolver
import xdl.eval.RecordPresenceCell
import xdl.eval.ResolvedDefault
import xdl.eval.UnionCell
import xdl.eval.noPresets

/**
 * Build the defaults-table walk's `activate:` resolver from the
 * already-resolved preset table, on behalf of [invokingLayer] (and
 * [invokingContributor], which defaults to a contributor named after the
 * invoking layer).
 */
fun DefaultsResolution.presetResolver(
    invokingLayer: String,
    invokingContributor: ContributorId = ContributorId(invokingLayer),
): PresetResolver =
    presetResolverFor(presets, environment, layers, authority, invokingLayer, invokingContributor)

/**
 * The shared factory behind [DefaultsResolution.presetResolver]: an empty
 * preset table yields [noPresets], otherwise a [PresetActivation] over the
 * given table, environment, layers and authority order.
 */
internal fun presetResolverFor(
    presets: PresetTable,
    environment: DefaultsEnvironment,
    layers: Layers,
    authority: AuthorityOrder,
    invokingLayer: String,
    invokingContributor: ContributorId?,
): PresetResolver {
    // An empty table short-circuits to noPresets, so a PresetActivation is only built when at
    // least one preset exists.
    if (presets.isEmpty()) return noPresets
    // The contributor may be null here, but presetResolver always passes one, defaulting to the
    // invoking layer's name.
    return PresetActivation(
        presets, environment, layers, authority,
        invokingLayer, invokingContributor,
    )
}

/**
 * Stamp this cell (or, for composed list / map cells, each of its
 * container origins) with the preset name. Poisoned cells are untouched.
 * Idempotent -- an already-stamped cell or origin keeps its preset.
 */
private fun stampPreset(cell: DefaultsCell, name: String): DefaultsCell = when (cell) {
    is ResolvedDefault ->
        if (cell.preset == null) cell.copy(preset = name) else cell
    is ListComposedCell ->
        cell.copy(origins = cell.origins.map { stampPreset(it, name) })
    is MapComposedCell ->
        cell.copy(origins = cell.origins.map { stampPreset(it, name) })
    is RecordPresenceCell ->
        if (cell.preset == null) cell.copy(preset = name) else cell
    is UnionCell ->
        if (cell.preset == null) cell.copy(preset = name) else cell
    is PoisonedCell -> cell
}

/**
 * Origins follow the same rule as cells: an existing preset is kept, so when stamps nest or
 * repeat, the first name applied wins.
 */
private fun stampPreset(origin: ContainerOrigin, name: String): ContainerOrigin =
    if (origin.preset == null) origin.copy(preset = name) else origin
