package xdl.schema

import xdl.text.TokenList
import xdl.text.TokenListBuilder

/**
 * loc is compared with comment offsets, so both must count positions in the same source text.
 */
data class Token(
    val kind: TokenKind,
    val loc: Int,
    val length: Int,
    val payload: Any? = null
)

// ═══════════════════════════════════════════════════════════════════════════
// Token — typed access to the columnar TokenList
// ═══════════════════════════════════════════════════════════════════════════
//
// A token is a position in a `TokenList`; its kind is stored there as the
// [TokenKind] ordinal. The extensions below convert between the typed kind
// and that ordinal, and classify kinds as names or keywords.
// ═══════════════════════════════════════════════════════════════════════════

private val KINDS: Array<TokenKind> = TokenKind.entries.toTypedArray()

/** Kind of token [i], decoded from its stored ordinal. */
fun TokenList.kind(i: Int): TokenKind = KINDS[kindOrdinal(i)]

/** Append a token carrying a typed [TokenKind] (stored as its ordinal). */
fun TokenListBuilder.add(kind: TokenKind, loc: Int, length: Int, payload: Any? = null) {
    // Only the ordinal is stored. kind() maps it back by its position in TokenKind.entries, so
    // writer and reader must share the same enum order.
    add(kind.ordinal, loc, length, payload)
}

/**
 * Materialise the columnar [TokenList] back into a positioned token
 * sequence.
 */
fun TokenList.toList(): List<Token> = buildList(size) {
    for (i in 0 until this@toList.size) add(Token(kind(i), loc(i), length(i), payload(i)))
}

internal val TokenKind.isStructuralKeyword: Boolean get() = when (this) {
    TokenKind.PACKAGE,
    TokenKind.IMPORT,
    TokenKind.ROOT,
    TokenKind.RECORD,
    TokenKind.TRAIT,
    TokenKind.EXTENSION,
    TokenKind.TYPE,
    TokenKind.WITH,
    TokenKind.FOR,
    TokenKind.CLOSED,
    -> true

    else -> false
}

internal val TokenKind.isReservedKeyword: Boolean get() = when (this) {
    TokenKind.BOOL_KW,
    TokenKind.INT_KW,
    TokenKind.FLOAT_KW,
    TokenKind.STRING_KW,
    TokenKind.SYMBOL_KW,
    TokenKind.TRUE,
    TokenKind.FALSE,
    -> true

    else -> false
}

/**
 * Every kind listed here is also in isStructuralKeyword, so a declaration keyword passes that
 * check too.
 */
internal val TokenKind.isDeclarationKeyword: Boolean get() = when (this) {
    TokenKind.ROOT,
    TokenKind.RECORD,
    TokenKind.TRAIT,
    TokenKind.EXTENSION,
    TokenKind.TYPE,
    -> true

    else -> false
}

/**
 * Structural and reserved keywords count as names here, so keyword tokens pass this check as well
 * as plain identifiers.
 */
internal val TokenKind.isNameToken: Boolean
    get() = this == TokenKind.IDENT || isStructuralKeyword || isReservedKeyword
