package xdl.defaults

/** Identity of one contributor within a layer. */
public data class ContributorId(public val id: String)
