/*
 * Maps schema primitive kinds and schema literals, and data values, onto the evaluator's
 * PrimitiveKind and PrimitiveValue. The schema-side conversions are `when` expressions with no
 * `else`, so the compiler requires every case to be covered. The data-side conversions end in
 * `else -> null`, so any Value outside the five primitive value types yields null instead of
 * failing.
 */
package xdl.eval.internal

import xdl.data.ast.BoolValue
import xdl.data.ast.FloatValue
import xdl.data.ast.IntValue
import xdl.data.ast.StringValue
import xdl.data.ast.SymbolValue
import xdl.data.ast.Value
import xdl.eval.PrimitiveKind
import xdl.eval.PrimitiveValue
import xdl.schema.ast.BoolLiteral
import xdl.schema.ast.FloatLiteral
import xdl.schema.ast.IntLiteral
import xdl.schema.ast.LiteralValue
import xdl.schema.ast.StringLiteral
import xdl.schema.ast.SymbolLiteral
import xdl.schema.ast.PrimitiveKind as SchemaPrimitiveKind

/**
 * Each schema kind maps one to one onto the evaluator kind of the same name.
 */
public val SchemaPrimitiveKind.resolved: PrimitiveKind
    get() = when (this) {
        SchemaPrimitiveKind.Bool -> PrimitiveKind.Bool
        SchemaPrimitiveKind.Int -> PrimitiveKind.Int
        SchemaPrimitiveKind.Float -> PrimitiveKind.Float
        SchemaPrimitiveKind.String -> PrimitiveKind.String
        SchemaPrimitiveKind.Symbol -> PrimitiveKind.Symbol
    }

/**
 * Agrees with toPrimitiveValue below: for example, an IntLiteral gives Int here and
 * PrimitiveValue.Int there.
 */
public val LiteralValue.primitiveKind: PrimitiveKind
    get() = when (this) {
        is BoolLiteral -> PrimitiveKind.Bool
        is IntLiteral -> PrimitiveKind.Int
        is FloatLiteral -> PrimitiveKind.Float
        is StringLiteral -> PrimitiveKind.String
        is SymbolLiteral -> PrimitiveKind.Symbol
    }

/**
 * String and symbol literals become Str and Sym, carrying the literal's value unchanged.
 */
public fun LiteralValue.toPrimitiveValue(): PrimitiveValue = when (this) {
    is BoolLiteral -> PrimitiveValue.Bool(value)
    is IntLiteral -> PrimitiveValue.Int(value)
    is FloatLiteral -> PrimitiveValue.Float(value)
    is StringLiteral -> PrimitiveValue.Str(value)
    is SymbolLiteral -> PrimitiveValue.Sym(value)
}

public val Value.primitiveKindOrNull: PrimitiveKind?
    get() = when (this) {
        is BoolValue -> PrimitiveKind.Bool
        is IntValue -> PrimitiveKind.Int
        is FloatValue -> PrimitiveKind.Float
        is StringValue -> PrimitiveKind.String
        is SymbolValue -> PrimitiveKind.Symbol
        else -> null
    }

/**
 * Returns null in exactly the cases where primitiveKindOrNull is null, since both match the same
 * five value types.
 */
public fun Value.toPrimitiveValueOrNull(): PrimitiveValue? = when (this) {
    is BoolValue -> PrimitiveValue.Bool(value)
    is IntValue -> PrimitiveValue.Int(value)
    is FloatValue -> PrimitiveValue.Float(value)
    is StringValue -> PrimitiveValue.Str(value)
    is SymbolValue -> PrimitiveValue.Sym(value)
    else -> null
}
