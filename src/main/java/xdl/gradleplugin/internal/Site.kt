package xdl.gradleplugin.internal

/**
 * Where a piece of Java is being written: the scope names resolve in, the builder of the
 * generated file, and the location of the schema decl that produced it.
 */
class Site(val scope: Scope, val builder: JavaFileBuilder, val loc: Int) {
    /** A type reference written into this site, imported on the builder it is written into. */
    fun typeRef(simpleName: String, typePackage: String): String =
        builder.typeRef(simpleName, typePackage, loc)

    /** This site re-pointed at another file's scope. */
    fun inScope(other: FileScope) = Site(scope.at(other), builder, loc)
}
