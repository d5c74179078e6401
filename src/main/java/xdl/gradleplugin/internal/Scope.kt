package xdl.gradleplugin.internal

import xdl.eval.QName
import xdl.schema.ast.QualifiedName

/**
 * Name-resolution scope for generating references, carried into nested types.
 */
class Scope(val ctx: TypeRendering.Context, val file: FileScope) {
    /**
     * Resolve a written name in this scope's file.
     */
    fun resolve(name: QualifiedName): QName? = ctx.resolve(name, file)

    /**
     * Null when the name does not resolve, or when it resolves to a name with no entry.
     */
    fun entry(name: QualifiedName): TypeRendering.Entry? = resolve(name)?.let(ctx.entries::get)

    /**
     * Also null when an entry exists but is not a trait.
     */
    fun trait(name: QualifiedName): TypeRendering.TraitEntry? = entry(name) as? TypeRendering.TraitEntry

    /** This scope re-pointed at another file. */
    fun at(other: FileScope) = Scope(ctx, other)

    /** A [Site] carrying this scope, a builder, and the decl's location. */
    fun site(builder: JavaFileBuilder, loc: Int) = Site(this, builder, loc)
}
