package xdl.eval

import xdl.data.ast.QualifiedName

/** `root`, `record` or `extension`. */
val ExtensibleScope.kindLabel: String
    get() = when (this) {
        is ResolvedRoot -> "root"
        is ResolvedRecord -> "record"
        is ResolvedExtension -> "extension"
    }

/** `root 'app'`, `extension 'shadow'` (by block name) or `record 'Server'`. */
fun getScopeLabel(scope: ExtensibleScope): String = when (scope) {
    is ResolvedRoot -> "root '${scope.blockName}'"
    is ResolvedExtension -> "extension '${scope.blockName}'"
    is ResolvedRecord -> "record '${scope.qname.last}'"
}

/** The properties a scope declares, its traits' properties included. */
fun getDeclaredProperties(scope: ExtensibleScope): List<ResolvedProperty> = when (scope) {
    is ResolvedRoot -> scope.rootProperties
    is ResolvedRecord -> scope.properties
    is ResolvedExtension -> scope.rootProperties
}

/** A type as the schema spells it: `int`-like kinds by name, `[E]`, `[K: V]`, `default`, declared names. */
fun renderTypeName(type: ResolvedType): String = when (type) {
    is ResolvedPrimitive -> type.kind.name
    is ResolvedList -> "[${renderTypeName(type.element)}]"
    is ResolvedMap -> "[${renderTypeName(type.key)}: ${renderTypeName(type.value)}]"
    ResolvedDefaultRule -> "default"
    is ResolvedRoot -> type.qname.last
    is ResolvedRecord -> type.qname.last
    is ResolvedExtension -> type.qname.last
    is ResolvedUnion -> type.aliasName.last
    is ResolvedRefinement -> type.aliasName.last
}

/** The type a refinement (or a chain of them) refines; any other type itself. */
internal fun underlying(type: ResolvedType): ResolvedType = if (type is ResolvedRefinement) underlying(type.base) else type

/** True when [type] holds defaults rules: `default`, or a list or map of them. */
fun containsDefaultRule(type: ResolvedType): Boolean = when (type) {
    ResolvedDefaultRule -> true
    is ResolvedList -> containsDefaultRule(type.element)
    is ResolvedMap -> containsDefaultRule(type.value)
    else -> false
}

/**
 * A trait that only quotes rules: it declares properties, and all of them hold defaults rules
 * (`[default]` or `[K: default]`). Such a trait cannot head a rule.
 */
fun ResolvedTrait.isQuotationOnly(): Boolean =
    properties.isNotEmpty() && properties.all { containsDefaultRule(it.type) }

/**
 * The record branch of [union] that [head] names: a simple name matches a record's last segment,
 * a dotted one its whole qualified name.
 */
fun recordBranchNamed(union: ResolvedUnion, head: QualifiedName): ResolvedRecord? =
    union.branches.filterIsInstance<ResolvedRecord>().firstOrNull {
        if (head.isQualified) it.qname.parts == head.parts.map { p -> p.name } else it.qname.last == head.last.name
    }
