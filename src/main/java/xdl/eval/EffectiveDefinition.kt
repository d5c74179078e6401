/*
 * Holds a definition's effective record, and turns primitive values, resolved literals and scope
 * keys into text. Literals render as they would be written, with strings quoted and escaped by
 * renderQuotedString and symbols prefixed with ':'. Scopes render as a kind word followed by a
 * name, and trait scopes join their members with ' & '.
 */
package xdl.eval

import xdl.text.renderDouble

/**
 * A definition: its block name, the resolved root and the effective record.
 */
public data class EffectiveDefinition(
    val blockName: String,
    val root: ResolvedRoot,
    val record: EffectiveRecord,
)

fun renderPrimitiveLiteral(value: PrimitiveValue): String = when (value) {
    is PrimitiveValue.Bool -> if (value.v) "true" else "false"
    is PrimitiveValue.Int -> value.v.toString()
    is PrimitiveValue.Float -> renderDouble(value.v)
    is PrimitiveValue.Str -> renderQuotedString(value.v)
    is PrimitiveValue.Sym -> ":${value.v}"
}

fun renderScopeLabel(scope: ScopeKey): String = when (scope) {
    is ScopeKey.Root -> "root ${scope.blockName}"
    is ScopeKey.Extension -> "extension ${scope.blockName}"
    is ScopeKey.Trait -> "trait ${renderTraitIntersection(scope.members)}"
    is ScopeKey.Record -> "record ${scope.qname.last}"
}

// Members whose simple name is ambiguous within the intersection are rendered fully qualified.
private fun renderTraitIntersection(members: TraitMembers): String {
    // Counts how many members share each simple name so clashes can be found; for example, a.X and
    // b.X give X a count of 2, so both render qualified.
    val bySimpleName = HashMap<String, Int>(members.size)
    for (qname in members) {
        bySimpleName[qname.last] = (bySimpleName[qname.last] ?: 0) + 1
    }

    // getValue cannot fail here because every member's simple name was counted above, and members
    // keep their order.
    return members.joinToString(" & ") { member ->
        if (bySimpleName.getValue(member.last) > 1) {
            member.toString()
        } else {
            member.last
        }
    }
}

fun renderResolvedLiteral(literal: ResolvedLiteral): String = when (literal) {
    is ResolvedBoolLiteral -> literal.value.toString()
    is ResolvedIntLiteral -> literal.value.toString()
    is ResolvedFloatLiteral -> renderDouble(literal.value)
    is ResolvedStringLiteral -> renderQuotedString(literal.value)
    is ResolvedSymbolLiteral -> ":${literal.value}"
}

// Like renderResolvedLiteral, but strings are not quoted and symbols have no leading ':'.
fun renderResolvedLiteralBody(literal: ResolvedLiteral): String = when (literal) {
    is ResolvedBoolLiteral -> literal.value.toString()
    is ResolvedIntLiteral -> literal.value.toString()
    is ResolvedFloatLiteral -> renderDouble(literal.value)
    is ResolvedStringLiteral -> literal.value
    is ResolvedSymbolLiteral -> literal.value
}

/**
 * The capacity assumes no escapes, and the builder grows as needed. Only backslash, quote,
 * newline, carriage return and tab are escaped; other characters are copied as they are.
 */
internal fun renderQuotedString(s: String): String = buildString(s.length + 2) {
    append('"')
    for (c in s) {
        when (c) {
            '\\' -> append("\\\\")
            '"' -> append("\\\"")
            '\n' -> append("\\n")
            '\r' -> append("\\r")
            '\t' -> append("\\t")
            else -> append(c)
        }
    }
    append('"')
}
