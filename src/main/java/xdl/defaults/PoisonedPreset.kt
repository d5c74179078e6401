/*
 * Represents a poisoned preset entry with its name, contributors, detail text and optional
 * shadowing name.
 */
package xdl.defaults

import xdl.eval.PoisonContributor

class PoisonedPreset(
    override val name: String,
    val contributors: List<PoisonContributor>,
    val detail: String,
    override val shadowedBy: String? = null,
) : PresetEntry
