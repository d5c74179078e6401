package xdl.schema

/**
 * Every entry must be handled in mapKind, whose when has no else branch.
 */
enum class TokenKind {
    // Punctuation and operators
    LBRACE, RBRACE, LBRACKET, RBRACKET, COLON, QUESTION, EQUALS, PIPE, AMP, DOT,
    COMMA, EQ_EQ, NOT_EQ, LT, LE, GT, GE, DOT_DOT,
    // Keywords
    PACKAGE, IMPORT, ROOT, RECORD, TRAIT, EXTENSION, TYPE, WITH, FOR,
    CLOSED,
    // Primitive keywords
    BOOL_KW, INT_KW, FLOAT_KW, STRING_KW, SYMBOL_KW,
    // Boolean literals
    TRUE, FALSE,
    // Identifiers and literals
    IDENT,
    INT_LIT,
    FLOAT_LIT,
    STRING_LIT,
    SYMBOL_LIT,
    // Special
    DOC_COMMENT,
    /**
     * Neither has a text kind, so lexTokens drops both.
     */
    EOF, INVALID
}
