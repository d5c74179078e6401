/*
 * Finds where a property name is declared within a root, extension or record scope, and reports
 * its source span.
 */
package xdl.eval

import xdl.eval.internal.LINEAR_SCAN_MAX

internal class ScopeLookup(scope: ResolvedType?) {

    private val declared: List<ResolvedProperty>? = when (scope) {
        is ResolvedRoot -> scope.rootProperties
        is ResolvedExtension -> scope.rootProperties
        is ResolvedRecord -> scope.properties
        else -> null
    }

    // Small scopes are scanned linearly; larger ones get a name index.
    private val index: Map<String, ResolvedProperty>? =
        if (declared != null && declared.size > LINEAR_SCAN_MAX) declared.associateBy { it.name } else null

    fun declarationOf(name: String): DeclarationSite? {
        val property = if (index != null) index[name] else declared?.firstOrNull { it.name == name }
        if (property == null) return null
        // A negative offset or empty source means no recorded site.
        if (property.declaredAt < 0 || property.declaredIn.isEmpty()) return null
        // The span covers the name: declaredAt 10 with name "id" gives 10 to 12.
        return DeclarationSite(property.declaredIn, property.declaredAt, property.declaredAt + name.length)
    }
}
