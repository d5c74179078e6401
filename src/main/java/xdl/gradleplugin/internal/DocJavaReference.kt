package xdl.gradleplugin.internal

import xdl.conventions.JavaNames
import xdl.eval.DocDeclKind
import xdl.eval.DocTarget
import xdl.eval.QName
import xdl.eval.ResolvedRefinement
import xdl.eval.SchemaRegistry
import xdl.eval.XdlsDocResolver

/**
 * The Java program element a resolved doc reference links to, written as a Markdown doc link
 * target: a type (simple in its own package), or a member `Type#name()` (`#name()` inside its
 * own type). Null when the target has no Java element.
 */
internal object DocJavaReference {
    fun of(target: DocTarget, filePackage: String, enclosingDecl: QName?, branches: NamedBranchCarrier, registry: SchemaRegistry): String? = when (target) {
        is DocTarget.Decl -> when (target.kind) {
            DocDeclKind.TransparentAlias -> null
            // Only a symbol set has a Java element: its enum.
            DocDeclKind.Refinement -> (registry.typeAliases()[target.qname] as? ResolvedRefinement)?.let(TypeRendering::symbolSet)?.let { type(target.qname, filePackage) }
            else -> type(target.qname, filePackage)
        }
        is DocTarget.Property ->
            (if (target.ownerQName == enclosingDecl) "" else type(target.ownerQName, filePackage)) + "#${JavaNames.javaName(target.name)}()"
        is DocTarget.Branch -> {
            val label = XdlsDocResolver.branchName(target.branchType)
            val branchQName = XdlsDocResolver.branchQName(target.branchType)
            when {
                label == null -> null
                // The union wraps a branch that generates no facade, and a refinement (a symbol enum too).
                branchQName == null || target.branchType is ResolvedRefinement ->
                    wrapped(target.unionQName, JavaGenerator.foreignWrapperName(label), filePackage)
                else -> when (val carried = branches.carry(label, branchQName, target.unionQName)) {
                    is CarriedBranch.Permitted -> type(carried.decl, filePackage)
                    is CarriedBranch.Wrapped -> wrapped(target.unionQName, carried.name, filePackage)
                }
            }
        }
    }

    private fun wrapped(union: QName, name: String, filePackage: String) = "${type(union, filePackage)}.$name"

    private fun type(qname: QName, filePackage: String): String {
        val pkg = qname.parts.dropLast(1).joinToString(".")
        val simple = JavaNames.javaName(qname.last)
        return if (pkg == filePackage || pkg.isEmpty()) simple else "$pkg.$simple"
    }
}
