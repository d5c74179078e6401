package xdl.gradleplugin.internal

import xdl.eval.QName

/** Decides how a union carries the branch labelled [label]. */
interface NamedBranchCarrier {
    fun carry(label: String, branchType: QName, union: QName): CarriedBranch
}

/** How a union's Java interface carries one branch. */
sealed interface CarriedBranch {
    /** The branch's own facade is a permitted subtype of the union. */
    data class Permitted(val decl: QName) : CarriedBranch

    /** A nested record [name] of the union wraps the branch value. */
    data class Wrapped(val name: String) : CarriedBranch
}
