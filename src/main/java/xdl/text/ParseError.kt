package xdl.text

/** A located parse failure: the half-open span `[loc, endLoc)` and its message. */
data class ParseError(val loc: Int, val endLoc: Int, val message: String)

/** Thrown by a parser at its first error; the front end turns it into a [ParseError]. */
class ParseException(val loc: Int, val endLoc: Int, override val message: String) : RuntimeException(message)
