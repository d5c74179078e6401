package xdl.schema

import xdl.schema.ast.BodyBlock
import xdl.schema.ast.BoolLiteral
import xdl.schema.ast.ComparisonOp
import xdl.schema.ast.ComparisonPredicate
import xdl.schema.ast.DocComment
import xdl.schema.ast.ExtensionDecl
import xdl.schema.ast.FloatLiteral
import xdl.schema.ast.Identifier
import xdl.schema.ast.ImportDecl
import xdl.schema.ast.IntLiteral
import xdl.schema.ast.ListType
import xdl.schema.ast.LiteralValue
import xdl.schema.ast.MapType
import xdl.schema.ast.MatchesPredicate
import xdl.schema.ast.PackageDecl
import xdl.schema.ast.Predicate
import xdl.schema.ast.PredicateSubject
import xdl.schema.ast.PrimitiveKind
import xdl.schema.ast.PrimitiveType
import xdl.schema.ast.PropertyDecl
import xdl.schema.ast.QualifiedName
import xdl.schema.ast.RangeMembershipPredicate
import xdl.schema.ast.RecordDecl
import xdl.schema.ast.RefinedType
import xdl.schema.ast.RootDecl
import xdl.schema.ast.SchemaFile
import xdl.schema.ast.SetMembershipPredicate
import xdl.schema.ast.StringLiteral
import xdl.schema.ast.SymbolLiteral
import xdl.schema.ast.TopLevelDecl
import xdl.schema.ast.TraitDecl
import xdl.schema.ast.TypeAliasDecl
import xdl.schema.ast.TypeExpr
import xdl.schema.ast.TypeRef
import xdl.schema.ast.UnionBranch
import xdl.schema.ast.UnionType
import xdl.text.TokenCursor
import xdl.text.TokenList

/*
 * Recursive-descent XDL schema parser over a pre-lexed [TokenList].
 *
 * Every production consumes one or more tokens and returns an AST node.
 *
 * Error messages name tokens and grammatical positions, never line or
 * column numbers; absolute offsets are passed to the failure helpers.
 *
 * Top-level dispatch peeks the current token and routes to one of the
 * declaration entry points. `closed` is a top-level-only modifier; any
 * other `closed X` sequence hits a targeted diagnostic rather than a
 * generic expected-declaration error.
 *
 * `it` and `length` inside predicates are contextual idents: they are
 * recognised as `IDENT` tokens by their payload.
 *
 * Nesting depth for nested type expressions is bounded by
 * [MAX_NESTING_DEPTH]. Overflow raises an error before recursing further.
 */

/**
 * Parses XDL schema sources into [SchemaFile] AST nodes.
 */
internal class ParserImpl(
    source: String,
    tokens: TokenList,
) : TokenCursor(source, tokens) {

    /** Current nesting depth for bracketed / structured types. */
    private var depth: Int = 0

    // ========================================================================
    // Top-level
    // ========================================================================

    /**
     * Parses a whole source file: optional package, imports, then declarations,
     * terminated by EOF.
     */
    fun parseFile(): SchemaFile {
        // The order is fixed: at most one package first, then imports, then declarations.
        val pkg = if (at(TokenKind.PACKAGE)) parsePackageDecl() else null
        val imports = ArrayList<ImportDecl>()
        while (at(TokenKind.IMPORT)) imports.add(parseImportDecl())

        val decls = ArrayList<TopLevelDecl>()
        // The loop stops at the first token that cannot begin a declaration; the check below
        // reports whatever remains.
        while (canStartDecl(peekKind())) {
            decls.add(parseTopLevelDecl())
        }

        if (!at(TokenKind.EOF)) {
            // Disambiguate "first decl missing" from "trailing garbage":
            // in the empty-source case nothing has been accepted yet, so the
            // expected-set is the declaration forms as a whole ("a
            // top-level declaration"). Once anything has been parsed the
            // remaining token is reported against the tail — "expected end
            // of input".
            val anythingParsed = pkg != null || imports.isNotEmpty() || decls.isNotEmpty()
            // Example: a file whose first token is unexpected gets "expected a top-level
            // declaration"; after `package a.b`, the same token gets "expected end of input".
            val expected = if (anythingParsed) "end of input" else "a top-level declaration"
            failTok(peek(), "unexpected '${tokenDisplay(peek())}'; expected $expected")
        }

        // The file node spans the entire source, from offset 0 to its length, regardless of where
        // the first and last tokens sit.
        return SchemaFile(pkg, imports, decls, 0, source.length)
    }

    /** `package QualifiedName`. Cursor at `PACKAGE`. */
    private fun parsePackageDecl(): PackageDecl {
        val start = advance() // PACKAGE
        val name = parseQualifiedName()
        return PackageDecl(name, locOf(start), name.endLoc)
    }

    /** `import QualifiedName`. Cursor at `IMPORT`. */
    private fun parseImportDecl(): ImportDecl {
        val start = advance() // IMPORT
        val name = parseQualifiedName()
        return ImportDecl(name, locOf(start), name.endLoc)
    }

    /**
     * Top-level declaration dispatcher. The optional `DocCommentLiteral` run
     * preceding the declaration is consumed first; the optional `closed`
     * modifier is then parsed. `closed` is only valid before `root`,
     * `record`, `trait`, or `extension`; any other combination is a
     * targeted error.
     */
    private fun parseTopLevelDecl(): TopLevelDecl {
        val docs = collectDocComments()

        // Docs come before `closed`, so parse the modifier after
        // collecting docs.
        val closedTok = if (at(TokenKind.CLOSED)) advance() else NO_MODIFIER
        val head = peekKind()

        // Checked before dispatch so `closed type X` or `closed` followed by anything undeclarable
        // gets this targeted message instead of the generic one below.
        if (closedTok != NO_MODIFIER && !takesClosed(head)) {
            failTok(peek(), "unexpected '${tokenDisplay(peek())}' after 'closed'; expected 'root', 'record', 'trait' or 'extension'")
        }

        return when (head) {
            TokenKind.ROOT -> parseRootDecl(docs, closedTok)
            TokenKind.RECORD -> parseRecordDecl(docs, closedTok)
            TokenKind.TRAIT -> parseTraitDecl(docs, closedTok)
            TokenKind.EXTENSION -> parseExtensionDecl(docs, closedTok)
            TokenKind.TYPE -> parseTypeAliasDecl(docs)
            else -> failTok(peek(), "unexpected '${tokenDisplay(peek())}'; expected a top-level declaration")
        }
    }

    /** True if [kind] can legally start a top-level declaration. */
    private fun canStartDecl(kind: TokenKind): Boolean = when (kind) {
        // DOC_COMMENT and CLOSED let the loop enter parseTopLevelDecl, which does the real
        // validation. A doc-comment run with nothing declarable after it therefore fails there,
        // e.g. at end of input with "expected a top-level declaration".
        TokenKind.DOC_COMMENT, TokenKind.CLOSED -> true
        else -> kind.isDeclarationKeyword
    }

    /** True iff `closed` may precede a declaration starting with [kind]. */
    private fun takesClosed(kind: TokenKind): Boolean = when (kind) {
        TokenKind.ROOT, TokenKind.RECORD, TokenKind.TRAIT, TokenKind.EXTENSION -> true
        else -> false
    }

    // ========================================================================
    // Declaration parsers
    // ========================================================================

    /**
     * Source location of the decl start: the `closed` modifier when
     * present, else the decl-initiating keyword. Shared by the declaration
     * parsers so the start coordinate is computed the same way regardless
     * of `closed` presence.
     */
    private fun declStart(closedTok: Int, keyword: Int): Int =
        locOf(if (closedTok == NO_MODIFIER) keyword else closedTok)

    /** `root Name [with T₁ & T₂] { body }`. Cursor at `ROOT`. */
    private fun parseRootDecl(docs: List<DocComment>, closedTok: Int): RootDecl {
        val root = advance() // ROOT
        val name = expectIdentifier("expected block name")
        val traits = parseOptionalWithClause()
        if (!at(TokenKind.LBRACE)) failExpectedAfter("expected '{' after block name")
        advance() // LBRACE
        // The root body is a single named block inside the braces, e.g. `root R { data { x: int }
        // }`.
        val body = parseBodyBlock()
        if (!at(TokenKind.RBRACE)) failExpectingClose("}")
        val rbrace = advance() // RBRACE
        return RootDecl(docs, name, traits, body, declStart(closedTok, root), endOf(rbrace), closedTok != NO_MODIFIER)
    }

    /** `record Name [with T₁ & T₂] { property_decl* }`. Cursor at `RECORD`. */
    private fun parseRecordDecl(docs: List<DocComment>, closedTok: Int): RecordDecl {
        val record = advance() // RECORD
        val name = expectIdentifier("expected record name")
        val traits = parseOptionalWithClause()
        if (!at(TokenKind.LBRACE)) failExpectedAfter("expected '{' after record name")
        advance() // LBRACE
        val properties = parsePropertyList()
        if (!at(TokenKind.RBRACE)) failExpectingClose("}")
        val rbrace = advance() // RBRACE
        return RecordDecl(
            docs, name, traits, properties,
            declStart(closedTok, record), endOf(rbrace), closedTok != NO_MODIFIER
        )
    }

    /** `trait Name [{ property_decl* }]`. Cursor at `TRAIT`. */
    private fun parseTraitDecl(docs: List<DocComment>, closedTok: Int): TraitDecl {
        val trait = advance() // TRAIT
        val name = expectIdentifier("expected trait name")
        val properties: List<PropertyDecl>
        val endLoc: Int
        if (at(TokenKind.LBRACE)) {
            advance() // LBRACE
            properties = parsePropertyList()
            if (!at(TokenKind.RBRACE)) failExpectingClose("}")
            val rbrace = advance() // RBRACE
            endLoc = endOf(rbrace)
        } else {
            properties = emptyList()
            // A body-less trait ends at its name.
            endLoc = name.endLoc
        }
        return TraitDecl(
            docs, name, properties,
            declStart(closedTok, trait), endLoc, closedTok != NO_MODIFIER
        )
    }

    /** `extension Name [with T₁ & T₂] for trait_list { body }`. */
    private fun parseExtensionDecl(docs: List<DocComment>, closedTok: Int): ExtensionDecl {
        val ext = advance() // EXTENSION
        val name = expectIdentifier("expected extension name")
        val traits = parseOptionalWithClause()
        // `with` traits come before `for`; the target list after `for` needs at least one trait.
        if (!at(TokenKind.FOR)) failExpectedAfter("expected 'for' after extension name")
        advance() // FOR
        val targetTraits = parseTraitList()
        if (!at(TokenKind.LBRACE)) failExpectedAfter("expected '{' after extension target")
        advance() // LBRACE
        val body = parseBodyBlock()
        if (!at(TokenKind.RBRACE)) failExpectingClose("}")
        val rbrace = advance() // RBRACE
        return ExtensionDecl(
            docs, name, traits, targetTraits, body,
            declStart(closedTok, ext), endOf(rbrace), closedTok != NO_MODIFIER
        )
    }

    /** Optional `with T₁ & T₂ & …`. Empty list when no `with` present. */
    private fun parseOptionalWithClause(): List<TypeRef> {
        if (!at(TokenKind.WITH)) return emptyList()
        advance() // WITH
        return parseTraitList()
    }

    /** `T₁ & T₂ & …` (at least one operand). Cursor at first trait ref. */
    private fun parseTraitList(): List<TypeRef> {
        val out = ArrayList<TypeRef>()
        // At least one operand: `with` or `for` followed by no name fails in expectIdentifier.
        out.add(parseTypeRef())
        while (at(TokenKind.AMP)) {
            advance() // AMP
            out.add(parseTypeRef())
        }
        return out
    }

    /** `type Name = ( rhs_branch_list | atom_type where_clause | atom_type )`. Cursor at `TYPE`. */
    private fun parseTypeAliasDecl(docs: List<DocComment>): TypeAliasDecl {
        val type = advance() // TYPE
        val name = expectIdentifier("expected type alias name")
        if (!at(TokenKind.EQUALS)) failExpectedAfter("expected '=' after type alias name")
        advance() // EQUALS
        val rhs = parseAliasRhs()
        return TypeAliasDecl(docs, name, rhs, locOf(type), rhs.endLoc)
    }

    /**
     * Alias RHS. After the first [parseUnionBranch]:
     *   • `|`     → continue as a union;
     *   • `where` → a sole undocumented branch takes a refinement;
     *   • anything else → the single branch's type, wrapped in a
     *     [UnionType] only when the branch carries doc-comments.
     */
    private fun parseAliasRhs(): TypeExpr {
        // Prechecked so a missing alias body reads "expected a type after '='"; at end of input
        // the error points at the end of `=`.
        if (!canStartBranch(peekKind())) {
            failExpectedAfter("expected a type after '='")
        }

        val first = parseUnionBranch()

        if (!at(TokenKind.PIPE)) {
            // Single-branch alias. Refinement (sole branch only) or the
            // bare branch type. A branch with doc-comments still wraps in
            // a UnionType so the docs survive to the AST.
            if (first.docs.isEmpty() && atIdent(RefinementKeyword.WHERE)) {
                return parseRefinement(first.type)
            }
            // An undocumented single branch yields the bare type, so `type T = int` is a plain
            // PrimitiveType, not a one-branch union.
            return if (first.docs.isEmpty()) first.type
            else UnionType(listOf(first), first.loc, first.endLoc)
        }

        // Multi-branch union. Each `|` is consumed and extends the union;
        // a trailing pipe with no branch type after it ends the union.
        val branches = ArrayList<UnionBranch>()
        branches.add(first)
        // Each consumed pipe moves the end forward before a branch is tried, so `type T = A | B |`
        // ends just after the final `|`.
        var unionEnd = first.endLoc
        while (at(TokenKind.PIPE)) {
            val pipe = advance() // PIPE
            unionEnd = endOf(pipe)
            // Peeks past any doc-comments without consuming them, so a trailing `|` ends the union
            // and docs that belong to the next declaration stay in place for parseTopLevelDecl.
            // The union's end still covers the consumed pipe.
            if (!canStartBranchAfterDocs()) break
            val next = parseUnionBranch()
            branches.add(next)
            unionEnd = next.endLoc
        }

        // Reached only after a `|`; refinements attach to a single undocumented branch only.
        if (atIdent(RefinementKeyword.WHERE)) {
            failTok(peek(), "refinement clauses (`where ...`) cannot follow a union type")
        }

        return UnionType(branches, first.loc, unionEnd)
    }

    // ========================================================================
    // Refinement / predicate parsing
    // ========================================================================

    /**
     * `where_clause = ( pattern_match | pattern_range | comparison ) ;` —
     * cursor at `where`, base type already parsed. The subject is either
     * `it` (predicate evaluates on the value) or `length` (predicate
     * evaluates on a sequence's length). Dispatches on the post-subject
     * token: `matches` / `in` / comparison-operator-kind.
     *
     * RefinedType.endLoc rides on the predicate-variant's `endLoc`.
     */
    private fun parseRefinement(base: TypeExpr): RefinedType {
        val whereTok = advance() // WHERE
        val (subject, subjectLoc) = if (atIdent(RefinementKeyword.IT)) {
            val t = advance()
            PredicateSubject.Value to locOf(t)
        } else if (atIdent(RefinementKeyword.LENGTH)) {
            val t = advance()
            PredicateSubject.Length to locOf(t)
        } else {
            failExpectedAfter("expected 'it' or 'length' after 'where'")
        }

        val predicate: Predicate = when {
            atIdent(RefinementKeyword.MATCHES) -> parseMatchesPredicate(subjectLoc, subject)
            atIdent(RefinementKeyword.IN) -> parseInPredicate(subjectLoc, subject)
            isComparisonOp(peekKind()) -> parseComparisonPredicate(subjectLoc, subject)
            else -> failExpectedAfter("expected 'matches', 'in', or a comparison operator after subject")
        }

        // The refined node starts at `where` and ends where the predicate ends; the base type's
        // start is passed separately.
        return RefinedType(base, predicate, locOf(whereTok), base.loc, predicate.endLoc)
    }

    /**
     * `expr = 'it' 'matches' STRING_LITERAL ;` — cursor at `matches` (contextual).
     * Rejects `length matches …` here because the predicate only applies
     * to the value itself, not its size.
     */
    private fun parseMatchesPredicate(itStartLoc: Int, subject: PredicateSubject): MatchesPredicate {
        if (subject != PredicateSubject.Value) {
            // Anchored on the `matches` token, since the subject has already been consumed.
            failTok(peek(), "'matches' requires 'it' as subject (got 'length')")
        }
        val matches = advance() // `matches`
        if (!at(TokenKind.STRING_LIT)) failExpectedAfter("expected a string literal after 'matches'")
        val strTok = advance()
        val pattern = StringLiteral(payloadOf(strTok) as String, locOf(strTok), endOf(strTok))
        // The predicate starts at `matches`; the subject's location is passed alongside.
        return MatchesPredicate(pattern, locOf(matches), itStartLoc, endOf(strTok))
    }

    /**
     * `pattern_restr = 'it' 'in' ( set_literal | range_literal ) ;` —
     * cursor at `in` (contextual). Disambiguates set vs range from the
     * first token after `in`:
     *   • `LBRACKET` → [SetMembershipPredicate]
     *   • literal-start token → [RangeMembershipPredicate] with `lower..upper`
     *   • anything else → failExpectedAfter
     *
     * Set membership is rejected at parse time when [subject] is `Length`.
     */
    private fun parseInPredicate(itStartLoc: Int, subject: PredicateSubject): Predicate {
        val inTok = advance() // `in`
        return when {
            at(TokenKind.LBRACKET) -> {
                if (subject == PredicateSubject.Length) {
                    // Anchored on the `[`. Range membership stays available for `length`.
                    failTok(peek(), "set membership is not supported on 'length' (use a range like `1..5`)")
                }
                parseSetMembership(itStartLoc, locOf(inTok))
            }
            // Ranges are accepted for both `it` and `length`.
            canStartLiteralValue() -> parseRangeMembership(itStartLoc, subject, locOf(inTok))
            else -> failExpectedAfter("expected '[' (set) or a literal (range bound) after 'in'")
        }
    }

    /**
     * `set_literal = '[' ( literal_value (',' literal_value)* ','? )? ']'`.
     * Cursor at `LBRACKET`. An empty set is rejected here.
     */
    private fun parseSetMembership(itStartLoc: Int, inLoc: Int): SetMembershipPredicate {
        val openTok = advance() // LBRACKET
        val values = ArrayList<LiteralValue>()
        if (!at(TokenKind.RBRACKET)) {
            values.add(parseLiteral())
            while (at(TokenKind.COMMA)) {
                advance() // COMMA
                // A trailing comma is accepted, as in `[1, 2,]`; a lone comma such as `[,]` still
                // fails in parseLiteral.
                if (at(TokenKind.RBRACKET)) break
                values.add(parseLiteral())
            }
        }
        if (!at(TokenKind.RBRACKET)) failExpectingClose("]")
        val closeTok = advance()
        // Emptiness is checked after `]` is consumed so the diagnostic spans the whole `[]` pair
        // rather than one bracket.
        if (values.isEmpty()) {
            fail(locOf(openTok), endOf(closeTok), "empty set is not allowed in 'it in [...]' — no values can satisfy the predicate")
        }
        return SetMembershipPredicate(values, inLoc, itStartLoc, endOf(closeTok))
    }

    /** `range_literal = literal_lower '..' literal_upper` — no parens, no brackets. */
    private fun parseRangeMembership(itStartLoc: Int, subject: PredicateSubject, inLoc: Int): RangeMembershipPredicate {
        val lower = parseLiteral()
        // The bounds are parsed as independent literals; neither their kinds nor their order are
        // checked here, so `5..1` and `1.."a"` both parse.
        if (!at(TokenKind.DOT_DOT)) failExpectedAfter("expected '..' after range lower bound")
        advance() // DOT_DOT
        // Prechecked so a missing upper bound gets a range-specific message rather than
        // parseLiteral's generic one.
        if (!canStartLiteralValue()) failExpectedAfter("expected a literal as range upper bound after '..'")
        val upper = parseLiteral()
        return RangeMembershipPredicate(subject, lower, upper, inLoc, itStartLoc, upper.endLoc)
    }

    /**
     * `comparison = ( '==' | '!=' | '<' | '<=' | '>' | '>=' ) literal_value` —
     * one of the six comparison-operator kinds becomes a [ComparisonOp];
     * the following literal becomes the RHS.
     */
    private fun parseComparisonPredicate(itStartLoc: Int, subject: PredicateSubject): ComparisonPredicate {
        val opTok = advance()
        val op = when (kindOf(opTok)) {
            TokenKind.EQ_EQ -> ComparisonOp.EQ
            TokenKind.NOT_EQ -> ComparisonOp.NEQ
            TokenKind.LT -> ComparisonOp.LT
            TokenKind.LE -> ComparisonOp.LE
            TokenKind.GT -> ComparisonOp.GT
            TokenKind.GE -> ComparisonOp.GE
            else -> error("unreachable — caller verified isComparisonOp")
        }
        if (!canStartLiteralValue()) failExpectedAfter("expected a literal after comparison operator")
        val value = parseLiteral()
        return ComparisonPredicate(subject, op, value, itStartLoc, value.endLoc)
    }

    /** True if [kind] is one of the six comparison-operator token kinds. */
    private fun isComparisonOp(kind: TokenKind): Boolean = when (kind) {
        TokenKind.EQ_EQ, TokenKind.NOT_EQ,
        TokenKind.LT, TokenKind.LE,
        TokenKind.GT, TokenKind.GE -> true
        else -> false
    }

    /** True if the current token starts a [LiteralValue] production. */
    private fun canStartLiteralValue(): Boolean = when (peekKind()) {
        TokenKind.TRUE, TokenKind.FALSE,
        TokenKind.INT_LIT, TokenKind.FLOAT_LIT,
        TokenKind.STRING_LIT, TokenKind.SYMBOL_LIT -> true
        else -> false
    }

    /**
     * Contextual-keyword probe: current token is `IDENT` whose payload equals
     * [name]. Used for `it` / `length` / `where` / `matches` / `in`
     * dispatches inside predicates.
     */
    private fun atIdent(name: String): Boolean {
        val t = peek()
        // The payload check keeps these words contextual: `it`, `where`, `in` and the like are
        // ordinary IDENT tokens and stay usable as names elsewhere.
        return kindOf(t) == TokenKind.IDENT && payloadOf(t) == name
    }

    /**
     * One union branch: leading-pipe is NOT consumed here (the outer loop
     * consumes `|` between branches), leading doc-comment run is
     * consumed before the branch type.
     */
    private fun parseUnionBranch(): UnionBranch {
        val branchDocs = collectDocComments()
        val type = parseAtomType()
        // Zero docs: node starts at the type.
        // With docs: starts at the first doc so loc covers the whole branch.
        val branchLoc = if (branchDocs.isNotEmpty()) branchDocs[0].loc else type.loc
        return UnionBranch(branchDocs, type, branchLoc, type.endLoc)
    }

    /**
     * True if a token of [kind] could start a [UnionBranch]. A
     * DocComment kind is also accepted for a branch that begins with
     * doc-comments.
     */
    private fun canStartBranch(kind: TokenKind): Boolean =
        kind == TokenKind.DOC_COMMENT || canStartBranchType(kind)

    /**
     * True if [kind] can start a branch's concrete type — not a doc-comment.
     * Used after the leading doc-comment run has been skipped.
     */
    private fun canStartBranchType(kind: TokenKind): Boolean = when (kind) {
        TokenKind.BOOL_KW, TokenKind.INT_KW, TokenKind.FLOAT_KW,
        TokenKind.STRING_KW, TokenKind.SYMBOL_KW,
        TokenKind.LBRACKET -> true
        else -> opensTypeRef(kind)
    }

    /**
     * True when [kind] can open a type reference: an `IDENT` or a
     * structural keyword, both of which [expectIdentifier] accepts.
     */
    private fun opensTypeRef(kind: TokenKind): Boolean =
        kind == TokenKind.IDENT || kind.isStructuralKeyword

    /**
     * True if a branch follows after skipping any doc-comment run. A
     * structural keyword followed by a name token is taken as the start of
     * the next declaration rather than a branch type.
     */
    private fun canStartBranchAfterDocs(): Boolean {
        // Scans forward by raw index from the cursor and consumes nothing, so a false result
        // leaves both the doc-comment run and the following token for the caller.
        var i = pos
        while (tokens.kind(i) == TokenKind.DOC_COMMENT) i++
        val next = tokens.kind(i)
        // A structural keyword may name a type, but when a name token follows it the pair reads as
        // the head of a new declaration, which ends the union.
        return if (next.isStructuralKeyword) !tokens.kind(i + 1).isNameToken
        else canStartBranchType(next)
    }

    /**
     * Consumes zero or more `DocCommentLiteral` tokens, returning a
     * [DocComment] node for each with the token's payload text.
     */
    private fun collectDocComments(): List<DocComment> {
        if (!at(TokenKind.DOC_COMMENT)) return emptyList()
        val out = ArrayList<DocComment>()
        while (at(TokenKind.DOC_COMMENT)) {
            val t = advance() // DOC_COMMENT
            out.add(DocComment(payloadOf(t) as String, locOf(t), endOf(t)))
        }
        return out
    }

    /** `QualifiedName = IDENT ( '.' IDENT )*` wrapped in a [TypeRef]. */
    private fun parseTypeRef(): TypeRef {
        val name = parseQualifiedName()
        return TypeRef(name, name.loc, name.endLoc)
    }

    /** `IDENT ( '.' IDENT )*`. */
    private fun parseQualifiedName(): QualifiedName {
        val first = expectIdentifier("expected identifier")
        val parts = ArrayList<Identifier>()
        parts.add(first)
        var lastEnd = first.endLoc
        while (at(TokenKind.DOT)) {
            advance() // DOT
            val seg = expectIdentifier("expected identifier after '.'")
            parts.add(seg)
            lastEnd = seg.endLoc
        }
        return QualifiedName(parts, first.loc, lastEnd)
    }

    // ========================================================================
    // Body / properties
    // ========================================================================

    /** `body_block = IDENT '{' property_decl* '}'` — the block name is unconstrained. */
    private fun parseBodyBlock(): BodyBlock {
        // Any identifier-shaped token, structural keywords included, may name the block.
        val blockName = expectIdentifier("expected body block name")
        if (!at(TokenKind.LBRACE)) failExpectedAfter("expected '{' after body block name")
        advance() // LBRACE
        val properties = parsePropertyList()
        if (!at(TokenKind.RBRACE)) failExpectingClose("}")
        val rbrace = advance() // RBRACE
        return BodyBlock(blockName, properties, blockName.loc, endOf(rbrace))
    }

    /**
     * Property declarations with optional comma separators: leading,
     * trailing and chained commas are tolerated.
     */
    private fun parsePropertyList(): List<PropertyDecl> {
        val properties = ArrayList<PropertyDecl>()
        // Leading, repeated and trailing commas are all skipped, so `{, a: int,, b: int,}` yields
        // two properties.
        skipCommas()
        while (canStartProperty()) {
            properties.add(parsePropertyDecl())
            skipCommas()
        }
        return properties
    }

    private fun skipCommas() {
        while (at(TokenKind.COMMA)) advance()
    }

    /** True if the current token starts a property declaration. */
    private fun canStartProperty(): Boolean = when (val kind = peekKind()) {
        TokenKind.IDENT, TokenKind.DOC_COMMENT -> true
        else -> kind.isStructuralKeyword && kindOf(pos + 1) == TokenKind.COLON
    }

    /**
     * `property_decl = IDENT ':' type_expr [ '?' ] [ '=' default_value ]` —
     * optional leading doc-comment run.
     */
    private fun parsePropertyDecl(): PropertyDecl {
        val docs = collectDocComments()
        // A comma between the doc-comment run and the property name is tolerated, matching the
        // separator leniency of parsePropertyList.
        if (docs.isNotEmpty()) skipCommas()
        val name = expectIdentifier("expected property name")
        if (!at(TokenKind.COLON)) failExpectedAfter("expected ':' after property name '${name.name}'")
        advance() // COLON
        val type = parseTypeExpr()
        var endLoc = type.endLoc
        // `?` follows the whole type, so in `xs: [int]?` the property is optional, not the
        // element.
        val optional = at(TokenKind.QUESTION)
        if (optional) {
            val q = advance() // QUESTION
            endLoc = endOf(q)
        }
        var defaultValue: LiteralValue? = null
        if (at(TokenKind.EQUALS)) {
            // `?` must come before `=`, and the two exclude each other. The error is anchored on
            // the `=` token.
            if (optional) failTok(peek(), "optional property '${name.name}' cannot have a default value")
            advance() // EQUALS
            defaultValue = parseLiteral()
            endLoc = defaultValue.endLoc
        }
        return PropertyDecl(docs, name, type, optional, defaultValue, name.loc, endLoc)
    }

    // ========================================================================
    // Type expressions
    // ========================================================================

    /**
     * Inline `type_expr`. Union types are not legal here: `|` after an
     * inline atom is an unexpected-`|` error. The check fires at this
     * shared call site for property bodies and nested list / map
     * positions, so inline types never carry a union.
     */
    private fun parseTypeExpr(): TypeExpr {
        val atom = parseAtomType()
        // parseAtomType never consumes `|`, so a pipe here means a union was written inline.
        if (at(TokenKind.PIPE)) {
            failTok(peek(), "unexpected '|'; union types must be declared via 'type' alias")
        }
        return atom
    }

    private fun parseAtomType(): TypeExpr {
        val t = peek()
        return when (val k = kindOf(t)) {
            TokenKind.BOOL_KW -> {
                advance()
                PrimitiveType(PrimitiveKind.Bool, locOf(t), endOf(t))
            }
            TokenKind.INT_KW -> {
                advance()
                PrimitiveType(PrimitiveKind.Int, locOf(t), endOf(t))
            }
            TokenKind.FLOAT_KW -> {
                advance()
                PrimitiveType(PrimitiveKind.Float, locOf(t), endOf(t))
            }
            TokenKind.STRING_KW -> {
                advance()
                PrimitiveType(PrimitiveKind.String, locOf(t), endOf(t))
            }
            TokenKind.SYMBOL_KW -> {
                advance()
                PrimitiveType(PrimitiveKind.Symbol, locOf(t), endOf(t))
            }
            TokenKind.LBRACKET -> parseListOrMapType()
            else -> if (opensTypeRef(k)) {
                parseTypeRef()
            } else {
                failTok(t, "expected a type, got '${tokenDisplay(t)}'")
            }
        }
    }

    /**
     * `list_literal = '[' type_expr ']'` and
     * `map_literal = '[' type_expr ':' type_expr ']'`. Disambiguated by the
     * presence of a `:` after the first type inside `'[' ... ']'`.
     */
    private fun parseListOrMapType(): TypeExpr {
        val open = advance() // LBRACKET
        // Each `[` adds one level shared by its key and value types, so `[[int]: [string]]` peaks
        // at depth two, not three.
        return nested(openIdx = open) {
            // `[]` with no type inside is rejected here, anchored on the `]`.
            if (at(TokenKind.RBRACKET)) {
                failTok(peek(), "expected a type before ']'")
            }
            val first = parseTypeExpr()
            // Inside the brackets, a `:` after the first type makes it a map: `[string: int]` is a
            // map, `[string]` a list.
            if (at(TokenKind.COLON)) {
                advance() // COLON
                val value = parseTypeExpr()
                if (!at(TokenKind.RBRACKET)) failExpectingClose("]")
                val close = advance() // RBRACKET
                MapType(first, value, locOf(open), endOf(close))
            } else {
                if (!at(TokenKind.RBRACKET)) failExpectingClose("]")
                val close = advance() // RBRACKET
                ListType(first, locOf(open), endOf(close))
            }
        }
    }

    // ========================================================================
    // Literals
    // ========================================================================

    private fun parseLiteral(): LiteralValue {
        val t = peek()
        return when (kindOf(t)) {
            TokenKind.TRUE -> {
                advance()
                BoolLiteral(true, locOf(t), endOf(t))
            }
            TokenKind.FALSE -> {
                advance()
                BoolLiteral(false, locOf(t), endOf(t))
            }
            TokenKind.INT_LIT -> {
                advance()
                IntLiteral(payloadOf(t) as Long, locOf(t), endOf(t))
            }
            TokenKind.FLOAT_LIT -> {
                advance()
                FloatLiteral(payloadOf(t) as Double, locOf(t), endOf(t))
            }
            TokenKind.STRING_LIT -> {
                advance()
                StringLiteral(payloadOf(t) as String, locOf(t), endOf(t))
            }
            TokenKind.SYMBOL_LIT -> {
                advance()
                SymbolLiteral(payloadOf(t) as String, locOf(t), endOf(t))
            }
            // A COLON in literal position gets a symbol-specific message rather than the generic
            // one below.
            TokenKind.COLON -> failTok(t, "expected symbol name after ':'")
            // An INVALID token's payload is the diagnostic text itself, reported verbatim at that
            // token.
            TokenKind.INVALID -> failTok(t, payloadOf(t) as String)
            else -> failTok(t, "expected a literal, got '${tokenDisplay(t)}'")
        }
    }

    // ========================================================================
    // Nesting helper
    // ========================================================================

    /**
     * Runs [body] inside a nesting-depth guard. [openIdx] is the offending
     * opener's index, used as the error anchor when the depth bound is
     * breached — before the inner call recurses any deeper.
     */
    private inline fun <T> nested(openIdx: Int, body: () -> T): T {
        // The depth is raised before the check, so the bound is hit on entry to the 513th nested
        // `[`, before any of its contents are parsed. The finally restores the count when the body
        // throws.
        depth++
        if (depth > MAX_NESTING_DEPTH) {
            failTok(openIdx, "nesting too deep")
        }
        return try {
            body()
        } finally {
            depth--
        }
    }

    // ========================================================================
    // Small helpers
    // ========================================================================

    private fun peekKind(): TokenKind = tokens.kind(pos)

    private fun at(kind: TokenKind): Boolean = tokens.kindOrdinal(pos) == kind.ordinal

    private fun kindOf(i: Int): TokenKind = tokens.kind(i)

    /**
     * Fail-loud for positions where a missing piece was expected after
     * something already parsed. When the cursor is at [TokenKind.EOF]
     * the error pins to the end of the previous token as a point
     * coordinate `[endLoc, endLoc)`; for any other token kind the error
     * pins to the offending token.
     */
    private fun failExpectedAfter(message: String): Nothing {
        if (at(TokenKind.EOF)) {
            // At end of input the error is a zero-width point at the end of the last consumed
            // token, so it lands right after what was parsed.
            val loc = previousEnd()
            fail(loc, loc, message)
        }
        failTok(peek(), message)
    }

    /**
     * Fail-loud for the missing-closer shape (e.g. `{ … EOF`, `[ EOF`).
     * When the cursor is at [TokenKind.EOF] we emit the specific
     * `unexpected end of input; expected '<closer>'` message pinned to the
     * point at the current position; otherwise the closer was expected but
     * the offender got in the way.
     */
    private fun failExpectingClose(closer: String): Nothing {
        val t = peek()
        if (kindOf(t) == TokenKind.EOF) {
            // Unlike failExpectedAfter, this pins to the EOF token's own position.
            val loc = locOf(t)
            fail(loc, loc, "unexpected end of input; expected '$closer'")
        }
        failTok(t, "expected '$closer'")
    }

    /**
     * Consumes an identifier-shaped token and returns an [Identifier],
     * or fails with [message].
     *
     * Accepted shapes:
     *   • `IDENT` — [Identifier.name] is the token's payload.
     *   • Structural keywords — admitted in identifier position so they
     *     are usable as ordinary names; [Identifier.name] is the keyword's
     *     source text ([tokenText]).
     *
     * Reserved keywords fail with a reserved-keyword diagnostic; any other
     * token fails with [message].
     */
    private fun expectIdentifier(message: String): Identifier {
        val t = peek()
        val k = kindOf(t)
        if (k == TokenKind.IDENT) {
            advance()
            return Identifier(payloadOf(t) as String, locOf(t), endOf(t))
        }
        if (k.isStructuralKeyword) {
            advance()
            // A structural keyword used as a name takes its source text as the name.
            return Identifier(tokenText(t), locOf(t), endOf(t))
        }
        // Reserved keywords never act as names; they get their own message instead of the
        // caller's.
        if (k.isReservedKeyword) {
            failTok(t, "'${tokenText(t)}' is a reserved keyword")
        }
        failTok(t, message)
    }

    /** Renders the token at [i] for a user-facing diagnostic. */
    private fun tokenDisplay(i: Int): String =
        if (kindOf(i) === TokenKind.EOF) "end of input" else tokenText(i)

    companion object {
        /** Absent-modifier sentinel for declaration-parse position indices. */
        private const val NO_MODIFIER = -1

        /** Maximum nesting depth for structured types. */
        const val MAX_NESTING_DEPTH: Int = 512
    }
}
