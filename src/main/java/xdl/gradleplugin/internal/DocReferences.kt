/*
 * Turns a doc reference in schema text into Markdown for a generated Java doc comment. The site is
 * resolved in a fixed scope, then rendered as a link to the Java element it names. Its null result
 * fits the translate parameter of DocMarkdownEscaper.escape, where null makes the bracket be
 * written escaped.
 */
package xdl.gradleplugin.internal

import xdl.eval.DocResolution
import xdl.eval.DocScope
import xdl.eval.DocTarget
import xdl.eval.SchemaRegistry
import xdl.eval.XdlsDocResolver
import xdl.eval.containsDefaultRule
import xdl.text.DocReferenceSite

internal class DocReferences(
    private val resolver: XdlsDocResolver, private val scope: DocScope,
    private val filePackage: String, private val branches: NamedBranchCarrier, private val registry: SchemaRegistry,
) {
    fun translationOf(site: DocReferenceSite, text: String): String? {
        // Any resolution other than Resolved gives null, so the reference stays unlinked.
        val resolution = resolver.resolve(site, scope) as? DocResolution.Resolved ?: return null
        val display = site.displayIn(text)
        // Quotation slots are rendered as emphasized text marked schema-only instead of a link.
        if (resolution.target.isQuotationSlot()) return "_$display (schema only)_"
        val qualified = DocJavaReference.of(resolution.target, filePackage, scope.enclosingDecl, branches, registry)
            ?: return null
        // Reference-style link: display text "Foo" and qualified name "a.b.Foo" give
        // "[Foo][a.b.Foo]".
        return "[$display][$qualified]"
    }

    /** A property whose type contains a default rule. */
    private fun DocTarget.isQuotationSlot(): Boolean = this is DocTarget.Property && containsDefaultRule(type)
}
