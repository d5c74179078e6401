package xdl.eval

/**
 * Pure rendering of composition provenance ([xdl.eval.Provenance] and
 * [CompositionOrigin]) into human-facing text.
 *
 * Everything here is pure (no parsing, no eval, no file I/O) — [renderDoc] is the one
 * injection point, for turning a document name into its displayed form.
 */
public object CompositionRendering {
  /** The provenance label text (one of
   *  `config`/`default`/`composed`/`<layer> default for <scope>`/`<layer> preset '<id>' for <scope>`)
   *  for one [Provenance] tag. */
  public fun provenanceLabel(provenance: Provenance): String =
    when (provenance) {
      Provenance.SchemaDefault -> "default"
      Provenance.Config -> "config"
      is Provenance.UserDefault -> "${provenance.layer} default for ${renderScopeLabel(provenance.source)}"
      Provenance.Composed -> "composed"
      is Provenance.Preset ->
        "${provenance.layer} preset '${provenance.name}' for ${renderScopeLabel(provenance.source)}"
    }

  /** One composition participant's origin text: `<file>, <layer>` for a plain
   *  contribution, `<file>, <layer> preset '<id>'` when the contribution names a
   *  preset, or a literal `"config"` for a config origin. [renderDoc] maps the
   *  document name to its displayed form (identity by default). */
  public fun originSuffix(origin: CompositionOrigin, renderDoc: (doc: String) -> String = { it }): String =
    when (origin) {
      // A config origin has no document or layer, so it renders as the bare word and [renderDoc]
      // is never called.
      CompositionOrigin.Config -> "config"
      is CompositionOrigin.Contribution -> {
        // Only the document name goes through [renderDoc]; the layer is shown as stored, e.g.
        // `base.xdl, team`.
        val head = "${renderDoc(origin.documentName)}, ${origin.layer}"
        val preset = origin.preset
        // The preset is appended after the layer, e.g. `base.xdl, team preset 'fast'`.
        if (preset != null) "$head preset '$preset'" else head
      }
    }

  /** A clean map entry's origin annotation: the entry's own origin, then its
   *  overridden origins (omitted when there are none), then one `also` token per
   *  agreeing origin. Null when the entry carries no provenance. */
  public fun entrySuffix(entry: CleanMapEntry, renderDoc: (doc: String) -> String = { it }): String? {
    // No provenance means no annotation at all, even when the entry has overrides or agreeing
    // origins.
    val p = entry.provenance ?: return null
    return buildString {
      append(originSuffix(p.origin, renderDoc))
      // All overridden origins share one `; overrides ` token and are comma-joined, e.g. `a, team;
      // overrides b, org, config`.
      if (entry.overrides.isNotEmpty()) {
        append("; overrides ")
        append(entry.overrides.joinToString(", ") { originSuffix(it, renderDoc) })
      }
      // Unlike overrides, every agreeing origin gets its own `; also ` token, e.g. `; also c,
      // user; also d, user`.
      for (agreeing in entry.agrees) {
        append("; also ")
        append(originSuffix(agreeing, renderDoc))
      }
    }
  }

  /** Inline poison rendering: `(poisoned: <label> vs …)`. */
  public fun inlinePoison(contributors: List<PoisonContributor>): String =
    "(poisoned: ${contributors.joinToString(" vs ") { it.label }})"

  /** Compact one-line rendering of a resolved value's whole nested tree: inline
   *  nested list literals, `{key: value}` for map entries, `{...}` for record bodies,
   *  and poison through [inlinePoison]. Rule entries, written container
   *  contributions and composed containers are not valid input here. */
  public fun compactValue(value: EffectiveValue): String =
    when (value) {
      is EffectivePrimitive -> renderPrimitiveLiteral(value.value)
      is EffectiveList -> value.elements.joinToString(", ", "[", "]") { compactValue(it) }
      is EffectiveMap -> value.entries.joinToString(", ", "{", "}") {
        "${compactValue(it.key)}: ${compactValue(it.value)}"
      }
      is EffectiveRecord -> "{...}"
      is EffectivePoison -> inlinePoison(value.contributors)
      is EffectiveDefaultsEntry ->
        error("a rule only ever appears as a [default]-list element")
      is EffectiveContainerContribution ->
        error("a written container contribution only ever appears as a rule-body property value, never inside a composed sidecar")
      is EffectiveComposedList, is EffectiveComposedMap ->
        error("compactValue is only ever called on an already-plain (non-composed) value")
    }

  /** The literal a map key renders as; the key is expected to be an [EffectivePrimitive]. */
  public fun mapKeyLiteral(key: EffectiveValue): String =
    renderPrimitiveLiteral((key as EffectivePrimitive).value)

  /** The tail of a composed list/map element row: the member's value (plain trees
   *  via [compactValue]) followed by its parenthetical [suffix] when non-null, a
   *  record's type name with the suffix, a poisoned member's
   *  `(poisoned: <label> vs …)` detail, or `<type> (composed)` for a nested
   *  composed container. [showType] prefixes `<type> = ` for scalars, lists and maps. */
  public fun composedValueTail(value: EffectiveValue, suffix: String?, showType: Boolean = false): String =
    when (value) {
      is EffectiveComposedList, is EffectiveComposedMap -> "${renderTypeName(value.type)} (composed)"
      is EffectivePrimitive, is EffectiveList, is EffectiveMap -> scalarTail(value, suffix, showType)
      is EffectiveRecord -> "${renderTypeName(value.type)}${suffixParens(suffix)}"
      is EffectivePoison -> inlinePoison(value.contributors)
      else -> error("a rule only ever appears as a [default]-list element")
    }

  /**
   * The type prefix comes first, then the compact value, then the optional suffix, e.g. `<type> =
   * 3 (a, team)`.
   */
  private fun scalarTail(value: EffectiveValue, suffix: String?, showType: Boolean): String =
    buildString {
      if (showType) {
        append(renderTypeName(value.type))
        append(" = ")
      }
      append(compactValue(value))
      append(suffixParens(suffix))
    }

  /** "" / " (text)" — the parenthetical shape a nullable suffix appends. */
  private fun suffixParens(suffix: String?): String = if (suffix != null) " ($suffix)" else ""

  /** One `window: …` row per clip side: a `'reset'` floor row naming the floor's
   *  origin and a `'restrict'` lock row naming the lock's origin, each with its
   *  count of unobserved contributions. Absent origins contribute no row. */
  public fun windowClipLines(
    clip: WindowClip,
    renderDoc: (doc: String) -> String = { it },
  ): List<String> =
    buildList {
      // The floor row always comes before the lock row. With no floor origin,
      // [WindowClip.unobservedBelow] is not shown.
      clip.floorOrigin?.let { floor ->
        add(
          "window: floored at ${originSuffix(floor, renderDoc)} ('reset') — " +
            "${clip.unobservedBelow} ${contributionWord(clip.unobservedBelow)} below unobserved",
        )
      }
      // Likewise, with no lock origin, [WindowClip.unobservedAbove] is not shown.
      clip.lockOrigin?.let { lock ->
        add(
          "window: locked at ${originSuffix(lock, renderDoc)} ('restrict') — " +
            "${clip.unobservedAbove} ${contributionWord(clip.unobservedAbove)} above unobserved",
        )
      }
    }

  /**
   * Only a count of exactly one is singular. Zero and negative counts take the plural, e.g. `0
   * contributions`.
   */
  public fun contributionWord(count: Int): String = if (count == 1) "contribution" else "contributions"

  /** Whether a container's children render branched: true only for a list whose
   *  element type, or a map whose value type, is a union. */
  public fun showsBranchForChildren(containerType: ResolvedType?): Boolean =
    when (containerType) {
      is ResolvedList -> containerType.element is ResolvedUnion
      is ResolvedMap -> containerType.value is ResolvedUnion
      else -> false
    }
}
