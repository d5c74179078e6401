package xdl.eval

/**
 * One document that contributed to a contested fact: either a config write or a
 * non-config contribution tagged with its [Contribution.documentName] and
 * [Contribution.layer].
 */
public sealed interface CompositionOrigin {
  /** A config write. */
  public data object Config : CompositionOrigin

  /** A non-config contribution.
   *
   *  [loc]/[endLoc] are this contribution's value-introduction site in
   *  [documentName]'s own source, `-1` when unknown. [scope] and [preset] are
   *  optional and default to null; [preset] names the preset the contribution
   *  came through, if any. */
  public data class Contribution(
    val documentName: String,
    val layer: String,
    val rank: Int,
    val scope: ScopeKey? = null,
    val loc: Int = -1,
    val endLoc: Int = -1,
    val preset: String? = null,
  ) : CompositionOrigin
}
