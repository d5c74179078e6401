package xdl.gradleplugin.internal

import xdl.eval.QName

/**
 * Carries a union's named branches: a branch is permitted directly or wrapped under its label.
 */
class UnionBranches(private val ctx: TypeRendering.Context) : NamedBranchCarrier {
    /**
     * Dropping the last part compares packages, so a.b.C and a.b.U match but a.C does not. Any
     * missing condition means the branch is wrapped.
     */
    override fun carry(label: String, branchType: QName, union: QName): CarriedBranch {
        val decl = ctx.generatingDecl(branchType)
        // A branch whose declaration generates here, in the union's own package, is permitted
        // directly; any other branch is wrapped under a name derived from its label.
        return if (decl != null && ctx.generatesHere(decl) &&
            decl.parts.dropLast(1) == union.parts.dropLast(1)) CarriedBranch.Permitted(decl)
            else CarriedBranch.Wrapped(JavaGenerator.foreignWrapperName(label))
    }
}
