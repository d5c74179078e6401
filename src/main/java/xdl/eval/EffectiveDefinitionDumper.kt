/*
 * Renders an effective definition, or a single property, as an indented plain-text tree for debug
 * dumps. dump writes a header naming the block and the root type, then walks the top-level
 * properties and active extensions. appendProperty prints a primitive or a poison inline; for
 * anything else it prints a header line and hands off to appendCompoundChildren. That method picks
 * the list, map, rule, record or composed renderer by the value's concrete kind, and those
 * renderers call back into appendProperty or appendValueAfterPrefix for nested values. Every
 * renderer writes into one shared StringBuilder, indenting by depth.
 */
package xdl.eval

import xdl.data.ast.headText

object EffectiveDefinitionDumper {
    /**
     * Indentation is this unit repeated depth times, so depth 3 gives six spaces.
     */
    private const val INDENT_UNIT = "  "

    fun dump(definition: EffectiveDefinition): String {
        val sb = StringBuilder()
        // With block name "svc" and a root qname ending in "Host", this writes "svc (root Host)".
        // Properties and then extensions follow at depth 1.
        sb.append(definition.blockName)
            .append(" (root ")
            .append(definition.root.qname.last)
            .append(")\n")
        definition.record.properties.forEach { appendProperty(sb, it, 1) }
        definition.record.activeExtensions.forEach { appendExtension(sb, it, 1) }
        return sb.toString()
    }
    
    /**
     * Depth 0 leaves the property's own line unindented, so its children start at two spaces.
     */
    fun dumpProperty(property: EffectiveProperty): String {
        val sb = StringBuilder()
        appendProperty(sb, property, 0)
        return sb.toString()
    }

    private fun appendExtension(sb: StringBuilder, ext: EffectiveExtension, depth: Int) {
        sb.append(INDENT_UNIT.repeat(depth))
        sb.append(ext.blockName)
            .append(" (extension ")
            .append((ext.record.type as ResolvedExtension).qname.last)
            .append(")\n")
        // An extension with neither properties nor extensions prints "(empty)" one level deeper.
        appendRecordChildren(sb, ext.record, depth + 1)
    }

    private fun appendProperty(sb: StringBuilder, property: EffectiveProperty, depth: Int) {
        appendPropertyHeader(sb, property, depth)
        val v = property.value
        // A primitive goes on the header line with its provenance. A poison also goes inline but
        // has no provenance. A compound gets its header, its provenance, and then its children one
        // level deeper.
        if (v is EffectivePrimitive) {
            sb.append(" = ")
            // The header shows only the declared union, so the concrete branch is printed before
            // the literal, as in "= SomeType literal".
            val showTypeForPrimitive = property.type is ResolvedUnion
            if (showTypeForPrimitive) {
                sb.append(renderTypeName(v.type)).append(' ')
            }
            sb.append(renderPrimitiveLiteral(v.value))
            appendProvenance(sb, property.provenance)
        } else if (v is EffectivePoison) {
            // The poison line ends here, with no provenance suffix and no child lines.
            sb.append(' ').append(CompositionRendering.inlinePoison(v.contributors)).append('\n')
        } else {
            // For a union-typed compound, the chosen branch type is named after "=" because the
            // header shows only the declared union.
            if (property.type is ResolvedUnion) {
                sb.append(" = ").append(renderTypeName(v.type))
            }
            appendProvenance(sb, property.provenance)
            appendCompoundChildren(sb, v, depth + 1)
        }
    }

    private fun appendPropertyHeader(sb: StringBuilder, property: EffectiveProperty, depth: Int) {
        sb.append(INDENT_UNIT.repeat(depth))
        sb.append(property.name)
            .append(": ")
            .append(renderTypeName(property.type))
    }

    private fun appendProvenance(sb: StringBuilder, provenance: Provenance) {
        sb.append(" (").append(CompositionRendering.provenanceLabel(provenance)).append(")\n")
    }

    private fun appendCompoundChildren(sb: StringBuilder, value: EffectiveValue, depth: Int) {
        // Primitive, poison and rule-entry values must already have been rendered inline by the
        // callers. Reaching them here throws IllegalStateException via error.
        when (value) {
            is EffectiveRecord -> appendRecordChildren(sb, value, depth)
            is EffectiveList -> {
                val list = value.type as? ResolvedList
                // as? yields null when the type is not a ResolvedList, and null never equals
                // ResolvedDefaultRule, so such a list takes the plain path.
                if (list?.element == ResolvedDefaultRule) {
                    appendDefaultsRules(sb, value, depth)
                } else {
                    appendListChildren(sb, value, depth)
                }
            }
            is EffectiveMap -> {
                val map = value.type as? ResolvedMap
                if (map?.value == ResolvedDefaultRule) {
                    appendDefaultsRuleMap(sb, value, depth)
                } else {
                    appendMapChildren(sb, value, depth)
                }
            }
            is EffectiveContainerContribution -> appendCompoundChildren(sb, value.project(), depth)
            is EffectiveComposedList -> appendComposedListChildren(sb, value, depth)
            is EffectiveComposedMap -> appendComposedMapChildren(sb, value, depth)
            is EffectivePrimitive -> error("primitive should be rendered inline by appendProperty")
            is EffectivePoison ->
                error("a poison leaf renders inline (appendProperty/appendComposedValueTail), never via appendCompoundChildren")
            is EffectiveDefaultsEntry -> error("a rule only ever appears as a [default]-list element")
        }
    }

    // A primitive element renders as its bare literal unless the list type needs its branch
    // shown; every other element gets an `[i]: TypeName` label, followed by its value.
    // A `[default]` rule list is rendered by appendDefaultsRules instead.
    private fun appendListChildren(sb: StringBuilder, list: EffectiveList, depth: Int) {
        // An empty list prints a single "(empty)" line at child depth, so the parent header never
        // stands alone.
        if (list.elements.isEmpty()) {
            sb.append(INDENT_UNIT.repeat(depth)).append("(empty)\n")
            return
        }
        // This is decided once from the list's type and applies to every element.
        val showTypeForPrimitive = CompositionRendering.showsBranchForChildren(list.type)
        list.elements.forEachIndexed { index, element ->
            sb.append(INDENT_UNIT.repeat(depth))
            if (element is EffectivePrimitive && !showTypeForPrimitive) {
                sb.append(renderPrimitiveLiteral(element.value)).append('\n')
            } else {
                // Element 2 holding a record prints "[2]: TypeName", then a newline, then its
                // fields one level deeper.
                sb.append("[").append(index).append("]: ").append(renderTypeName(element.type))
                appendValueAfterPrefix(sb, element, depth)
            }
        }
    }

    /**
     * Unlike the plain list, an empty rule list writes nothing. Each element is cast to
     * EffectiveDefaultsEntry, and any other kind throws ClassCastException.
     */
    private fun appendDefaultsRules(sb: StringBuilder, list: EffectiveList, depth: Int) {
        list.elements.forEachIndexed { index, element ->
            val entry = element as EffectiveDefaultsEntry
            // Doc lines precede the entry line at the same indentation.
            appendRuleDoc(sb, entry.doc, depth)
            sb.append(INDENT_UNIT.repeat(depth))
            sb.append("[").append(index).append("]: ")
            sb.append(headText(entry.head))
            // This produces a line such as "[0]: <head text> (<scope label>)". The rule's
            // properties follow at depth + 1.
            sb.append(" (").append(renderScopeLabel(entry.scope)).append(")\n")
            for (prop in entry.properties) {
                appendProperty(sb, prop, depth + 1)
            }
        }
    }

    // Authoring docs for a rule; null renders nothing.
    private fun appendRuleDoc(sb: StringBuilder, doc: String?, depth: Int) {
        if (doc == null) return
        // The doc "a\n\nb" yields "/// a", "///" and "/// b". An empty line gets no trailing
        // space.
        for (line in doc.split('\n')) {
            sb.append(INDENT_UNIT.repeat(depth))
            sb.append(if (line.isEmpty()) "///" else "/// $line").append('\n')
        }
    }

    // A map with rule values: each entry renders its key, the rule head and scope,
    // then the rule's properties one level deeper.
    private fun appendDefaultsRuleMap(sb: StringBuilder, map: EffectiveMap, depth: Int) {
        // As with rule lists, an empty map writes no "(empty)" marker. Keys are cast to
        // EffectivePrimitive and values to EffectiveDefaultsEntry.
        for (entry in map.entries) {
            val rule = entry.value as EffectiveDefaultsEntry
            appendRuleDoc(sb, rule.doc, depth)
            sb.append(INDENT_UNIT.repeat(depth))
            sb.append(renderPrimitiveLiteral((entry.key as EffectivePrimitive).value)).append(": ")
            sb.append(headText(rule.head))
            sb.append(" (").append(renderScopeLabel(rule.scope)).append(")\n")
            for (prop in rule.properties) {
                appendProperty(sb, prop, depth + 1)
            }
        }
    }

    private fun appendMapChildren(sb: StringBuilder, map: EffectiveMap, depth: Int) {
        if (map.entries.isEmpty()) {
            sb.append(INDENT_UNIT.repeat(depth)).append("(empty)\n")
            return
        }
        // This is computed once from the map type, so every value follows the same rule.
        val showTypeForPrimitive = CompositionRendering.showsBranchForChildren(map.type)
        for (entry in map.entries) {
            // Keys must be primitives. Any other key throws ClassCastException.
            val keyStr = renderPrimitiveLiteral((entry.key as EffectivePrimitive).value)
            sb.append(INDENT_UNIT.repeat(depth)).append(keyStr).append(": ")
            val v = entry.value
            // Key "a" with primitive 1 prints "a: 1". If the map type needs its branch shown, it
            // prints "a: TypeName = 1" instead.
            if (v is EffectivePrimitive && !showTypeForPrimitive) {
                sb.append(renderPrimitiveLiteral(v.value)).append('\n')
            } else {
                sb.append(renderTypeName(v.type))
                appendValueAfterPrefix(sb, v, depth)
            }
        }
    }

    // After a prefix label (list index or map key) whose type has just been rendered inline:
    // a scalar continues `= value` on the same line; a compound moves to its own block lines
    // beneath.
    private fun appendValueAfterPrefix(sb: StringBuilder, value: EffectiveValue, depth: Int) {
        when (value) {
            is EffectivePrimitive -> sb.append(" = ").append(renderPrimitiveLiteral(value.value)).append('\n')
            else -> {
                // A compound's label line ends after its type name. Its children go at depth + 1
                // relative to the label.
                sb.append('\n')
                appendCompoundChildren(sb, value, depth + 1)
            }
        }
    }

    private fun appendRecordChildren(sb: StringBuilder, record: EffectiveRecord, depth: Int) {
        // A record counts as empty only when it has neither properties nor active extensions.
        if (record.properties.isEmpty() && record.activeExtensions.isEmpty()) {
            sb.append(INDENT_UNIT.repeat(depth)).append("(empty)\n")
            return
        }
        record.properties.forEach { appendProperty(sb, it, depth) }
        record.activeExtensions.forEach { appendExtension(sb, it, depth) }
    }

    // ---- Composition debug-dump rendering -----------------
    // Compounds recurse in block style; scalars, an empty compound `(empty)` and a poisoned
    // entry render inline.

    // Renders the value's tail line; composed lists/maps and records then recurse one level deeper.
    private fun appendComposedValueTail(
        sb: StringBuilder,
        value: EffectiveValue,
        depth: Int,
        suffix: String?,
        showType: Boolean = false,
    ) {
        // composedValueTail builds the rest of the line after the label from the value, its origin
        // suffix and the showType flag.
        sb.append(CompositionRendering.composedValueTail(value, suffix, showType)).append('\n')
        // Only these three kinds recurse here. Any other value, including a plain EffectiveList or
        // EffectiveMap, stops at the tail line.
        when (value) {
            is EffectiveComposedList, is EffectiveComposedMap -> appendCompoundChildren(sb, value, depth + 1)
            is EffectiveRecord -> appendRecordChildren(sb, value, depth + 1)
            else -> Unit // scalar: the tail line IS the value line
        }
    }

    // The removed sidecar: one line per item, `<value> (removed by <orig>; added by <orig>)`,
    // the first behind a `removed: ` marker and the rest aligned beneath it.
    private fun appendRemovedSidecar(
        sb: StringBuilder,
        depth: Int,
        items: List<Triple<String, String, String>>,
    ) {
        // With no removed items, nothing is written, not even the marker.
        if (items.isEmpty()) return
        val prefix = INDENT_UNIT.repeat(depth) + "removed: "
        // The pad matches the prefix length so later items line up under the first. At depth 2 the
        // prefix is four spaces plus "removed: ", which is 13 characters, so the pad is 13 spaces.
        val pad = " ".repeat(prefix.length)
        items.forEachIndexed { n, (value, removedBy, addedBy) ->
            sb.append(if (n == 0) prefix else pad)
                .append(value)
                .append(" (removed by ").append(removedBy)
                .append("; added by ").append(addedBy).append(")\n")
        }
    }

    // The unmatched-removes sidecar: each value with the origin suffix of its remove.
    private fun appendUnmatchedRemoves(
        sb: StringBuilder,
        depth: Int,
        items: List<Pair<String, CompositionOrigin>>,
    ) {
        if (items.isEmpty()) return
        // At depth 1 the prefix is 2 + 18 = 20 characters, so the following items start at column
        // 20.
        val prefix = INDENT_UNIT.repeat(depth) + "unmatched remove: "
        val pad = " ".repeat(prefix.length)
        items.forEachIndexed { n, (value, by) ->
            sb.append(if (n == 0) prefix else pad)
                .append(value).append(" (").append(CompositionRendering.originSuffix(by)).append(")\n")
        }
    }

    private fun appendComposedListChildren(sb: StringBuilder, list: EffectiveComposedList, depth: Int) {
        // The list counts as empty only when there are no live elements, no removed items and no
        // unmatched removes. A list whose elements were all removed still prints its sidecars.
        if (list.elements.isEmpty() && list.removed.isEmpty() && list.unmatchedRemoves.isEmpty()) {
            sb.append(INDENT_UNIT.repeat(depth)).append("(empty)\n")
            return
        }
        val showTypeForPrimitive = CompositionRendering.showsBranchForChildren(list.type)
        list.elements.forEachIndexed { index, element ->
            sb.append(INDENT_UNIT.repeat(depth)).append("[").append(index).append("]: ")
            appendComposedValueTail(
                sb,
                element.value,
                depth,
                CompositionRendering.originSuffix(element.provenance.origin),
                showTypeForPrimitive,
            )
        }
        // Each removed entry becomes a triple of compact value text, remover origin and adder
        // origin, for the removed sidecar.
        val removed = list.removed.map { entry ->
            Triple(
                CompositionRendering.compactValue(entry.value),
                CompositionRendering.originSuffix(entry.removedBy),
                CompositionRendering.originSuffix(entry.addedBy),
            )
        }
        appendRemovedSidecar(sb, depth, removed)
        // Unmatched removes print after the removed sidecar, each paired with the origin of its
        // remove.
        appendUnmatchedRemoves(sb, depth, list.unmatchedRemoves.map { CompositionRendering.compactValue(it.value) to it.removedBy })
    }

    private fun appendComposedMapChildren(sb: StringBuilder, map: EffectiveComposedMap, depth: Int) {
        // The emptiness test matches the composed list: entries, removed and unmatched removes
        // must all be empty.
        if (map.entries.isEmpty() && map.removed.isEmpty() && map.unmatchedRemoves.isEmpty()) {
            sb.append(INDENT_UNIT.repeat(depth)).append("(empty)\n")
            return
        }
        val showTypeForPrimitive = CompositionRendering.showsBranchForChildren(map.type)
        for (entry in map.entries) {
            // Keys go through mapKeyLiteral, not renderPrimitiveLiteral, and are followed by ": "
            // before the value or poison trail.
            sb.append(INDENT_UNIT.repeat(depth)).append(CompositionRendering.mapKeyLiteral(entry.key)).append(": ")
            // A clean entry renders its value via the shared composed-value tail; a poisoned
            // entry renders its poison trail inline.
            when (entry) {
                is CleanMapEntry -> appendComposedValueTail(
                    sb,
                    entry.value,
                    depth,
                    CompositionRendering.entrySuffix(entry),
                    showTypeForPrimitive,
                )
                is PoisonedMapEntry -> sb.append(CompositionRendering.inlinePoison(entry.contributors)).append('\n')
            }
        }
        // The removed sidecar, then the unmatched-removes sidecar.
        val removed = map.removed.map { entry ->
            Triple(
                CompositionRendering.mapKeyLiteral(entry.key),
                CompositionRendering.originSuffix(entry.removedBy),
                CompositionRendering.originSuffix(entry.addedBy),
            )
        }
        // Removed keys are listed by key literal rather than by value.
        appendRemovedSidecar(sb, depth, removed)
        // Unmatched removes are rendered by key literal, with their remover origin.
        appendUnmatchedRemoves(sb, depth, map.unmatchedRemoves.map { CompositionRendering.mapKeyLiteral(it.value) to it.removedBy })
    }
}
