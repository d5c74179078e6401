/*
 * Turns each root, record, extension, trait and type alias of `universe` into the text of one Java
 * file, keyed by a slash-separated path built from the schema package and the Java name. One
 * private `Generator` renders each entry: `render` picks a writer by declaration kind, and
 * `javaType` and `read` map resolved types to Java types and read expressions, recursing into
 * nested types. `permittedIn` is computed once, when the generator is built, with the same `carry`
 * decision that `union` uses. The unions it lists therefore name as permitted exactly the facades
 * that `scope` makes extend them. A `RenderFailure` from any step becomes a `CodegenException`
 * carrying the entry's document and source map.
 */
package xdl.gradleplugin.internal

import xdl.conventions.JavaNames
import xdl.eval.DocScope
import xdl.eval.ExtensibleScope
import xdl.eval.PrimitiveKind
import xdl.eval.QName
import xdl.eval.ResolvedDefaultRule
import xdl.eval.ResolvedExtension
import xdl.eval.ResolvedList
import xdl.eval.ResolvedMap
import xdl.eval.ResolvedPrimitive
import xdl.eval.ResolvedProperty
import xdl.eval.ResolvedRecord
import xdl.eval.ResolvedRefinement
import xdl.eval.ResolvedRoot
import xdl.eval.ResolvedType
import xdl.eval.ResolvedUnion
import xdl.eval.SchemaRegistry
import xdl.eval.XdlsDocResolver
import xdl.eval.containsDefaultRule
import xdl.eval.getDeclaredProperties
import xdl.gradleplugin.CodegenException
import xdl.schema.ast.DocComment
import xdl.schema.ast.ExtensionDecl
import xdl.schema.ast.RecordDecl
import xdl.schema.ast.RootDecl
import xdl.schema.ast.TopLevelDecl
import xdl.schema.ast.TraitDecl
import xdl.schema.ast.TypeAliasDecl
import xdl.schema.ast.TypeRef
import xdl.schema.ast.packageParts

/**
 * Generates the Java facades of the build's own schemas, one file per type, each in its schema's
 * package and named by [JavaNames.javaName]:
 * - a root, record or extension becomes an interface extending `Facade` and its traits' interfaces,
 *   with one `Provider` accessor per property and a static `from(ConfigurationNode, ProviderFactory)`
 *   that reads the properties from the node when they are asked for;
 * - a trait becomes an interface with the accessors of its properties;
 * - a union becomes a sealed interface: the facades of its record branches declared in its package
 *   are permitted directly, every other branch is wrapped in a nested record;
 * - a symbol refinement `symbol where it in [:a, :b]` becomes an enum.
 * Properties holding defaults rules get no accessor: they are read by the schema tooling only.
 * Docs become Markdown doc comments with their references linked.
 */
object JavaGenerator {
    /**
     * `files` and `declarations` share the same path keys, and `facadeCount` counts the rendered
     * roots, records, extensions and traits but not the unions or enums made from type aliases.
     */
    class Output(val files: Map<String, String>, val facadeCount: Int, val declarations: Map<String, DeclEntry<*>>)

    /**
     * `checkNames` rejects any property whose Java accessor would take one of these names, because
     * the accessor would clash with the method every Java interface inherits from `Object`.
     */
    private val OBJECT_METHODS = setOf("getClass", "hashCode", "equals", "toString", "notify", "notifyAll", "wait", "clone", "finalize")
    /**
     * The package the generated code imports `Facade` and `ConfigurationNode` from.
     */
    private const val XDL_API = "org.gradle.api.xdl"

    /** The nested record that wraps a union branch labelled [label]. */
    fun foreignWrapperName(label: String): String =
        JavaNames.javaName(when (label) { "[]" -> "List"; "[:]" -> "Map"; else -> label }) + "Branch"

    /**
     * Only `universe` is rendered, while `lookupUniverse` feeds name resolution, so facades can
     * refer to imported declarations that produce no file here.
     */
    fun generate(universe: SchemaUniverse, lookupUniverse: SchemaUniverse, registry: SchemaRegistry): Output {
        val ctx = TypeRendering.Context(universe, lookupUniverse, registry)
        val generator = Generator(ctx, registry)
        // Insertion-ordered maps keep the output in entry order, so two runs over the same schemas
        // give the same files in the same order.
        val files = LinkedHashMap<String, String>()
        val declarations = LinkedHashMap<String, DeclEntry<*>>()
        var facades = 0
        // Because of this order, a path clash is reported on whichever entry comes later, for
        // example on a trait that clashes with a record.
        val entries: List<DeclEntry<TopLevelDecl>> = universe.roots + universe.records + universe.extensions + universe.traits + universe.typeAliases
        for (entry in entries) {
            // `render` returns null for aliases that produce no file, such as transparent aliases,
            // refinements that are not symbol sets, and aliases of another alias's union;
            // `continue` skips these before any path or clash check.
            val source = try {
                generator.render(entry)
            } catch (failure: RenderFailure) {
                // A failure raised without its own location, marked by `NO_LOC`, is reported at
                // the declaration's name.
                val loc = if (failure.loc == RenderFailure.NO_LOC) entry.decl.name.loc else failure.loc
                throw CodegenException(entry.origin.documentName, loc, entry.origin.sourceMap, failure.message ?: "cannot render")
            } ?: continue
            val qname = QName(entry.origin.file.packageParts + entry.decl.name.name)
            // For the name `a.b.foo` this gives `a/b/`, followed by the Java name of `foo` and
            // then `.java`.
            val path = (qname.parts.dropLast(1) + JavaNames.javaName(qname.last)).joinToString("/") + ".java"
            // Two declarations whose Java names coincide in one package would overwrite each
            // other's file, so the second one fails before anything is written for it.
            declarations[path]?.let { other ->
                throw CodegenException(entry.origin.documentName, entry.decl.name.loc, entry.origin.sourceMap,
                    "'${entry.decl.name.name}' and '${other.decl.name.name}' would both be written to '$path'")
            }
            files[path] = source
            declarations[path] = entry
            // Unions and symbol enums also come from `TypeAliasDecl`, so they are left out of the
            // facade count even though they produce files.
            if (entry.decl !is TypeAliasDecl) facades++
        }
        return Output(files, facades, declarations)
    }

    /**
     * All entries share one generator, so `permittedIn` and the doc resolver are built once per
     * `generate` call.
     */
    private class Generator(private val ctx: TypeRendering.Context, private val registry: SchemaRegistry) {
        private val resolver = XdlsDocResolver(registry)
        /**
         * `UnionBranches` decides, through `carry`, whether a branch with its own generated
         * declaration is permitted directly or wrapped.
         */
        private val branches = UnionBranches(ctx)

        /** The unions each own record facade is a permitted branch of. */
        private val permittedIn: Map<QName, List<QName>> = buildMap<QName, MutableList<QName>> {
            // Only unions declared under their own name and generated here are scanned; an alias
            // of another union has a different `aliasName` and is skipped, so each union is
            // counted once.
            for ((qname, type) in registry.typeAliases()) {
                if (type !is ResolvedUnion || type.aliasName != qname || !ctx.generatesHere(qname)) continue
                for (branch in type.branches) {
                    val carried = carry(branch, qname)
                    // The union is recorded against the branch's facade, which lets `scope` add it
                    // as a supertype; Java requires every permitted subtype to extend its sealed
                    // interface directly.
                    if (carried is CarriedBranch.Permitted) getOrPut(carried.decl) { ArrayList() } += qname
                }
            }
        }

        /**
         * The `!!` lookups rely on the registry resolving every declaration of the universe. The
         * site ties the file builder to the file's name scope and to the declaration's location,
         * which failures use.
         */
        fun render(entry: DeclEntry<TopLevelDecl>): String? {
            val file = entry.origin.file
            val qname = QName(file.packageParts + entry.decl.name.name)
            val builder = JavaFileBuilder(file.packageParts.joinToString("."), JavaNames.javaName(qname.last))
            val site = Scope(ctx, FileScope.of(file)).site(builder, entry.decl.loc)
            // The union and refinement cases write a file only when the resolved type's
            // `aliasName` is this declaration; otherwise the alias reuses another declaration's
            // Java type and gets no file.
            when (val decl = entry.decl) {
                is RootDecl -> scope(site, qname, decl.docs, decl.traits, registry.resolveRootByQName(qname)!!)
                is RecordDecl -> scope(site, qname, decl.docs, decl.traits, registry.resolveRecord(qname)!!)
                is ExtensionDecl -> scope(site, qname, decl.docs, decl.traits, registry.resolveExtensionByQName(qname)!!)
                is TraitDecl -> trait(site, qname, decl, registry.resolveTrait(qname)!!.properties)
                is TypeAliasDecl -> when (val type = registry.typeAliases()[qname]) {
                    is ResolvedUnion -> if (type.aliasName == qname) union(site, qname, decl, type) else return null
                    is ResolvedRefinement -> if (type.aliasName == qname) symbolEnum(site, qname, decl, type) ?: return null else return null
                    else -> return null
                }
            }
            // `build` is reached only for kinds that wrote a body; the null returns above leave
            // the builder unused.
            return builder.build()
        }

        /**
         * The scope writer declares an accessor for each property declared on the scope, and a
         * `from` factory implements every property, inherited ones included.
         */
        private fun scope(site: Site, qname: QName, docs: List<DocComment>, traitRefs: List<TypeRef>, resolved: ExtensibleScope) {
            val name = JavaNames.javaName(qname.last)
            val facade = site.typeRef("Facade", XDL_API)
            // A trait reference that the file's scope cannot resolve to a trait fails at that
            // reference.
            val traits = traitRefs.map { ref ->
                val trait = site.scope.trait(ref.name) ?: throw RenderFailure(ref.loc, "'${ref.name.parts.joinToString(".") { it.name }}' names no trait")
                typeName(site, trait.qname)
            }
            val unions = permittedIn[qname].orEmpty().map { typeName(site, it) }
            // Properties holding defaults rules are dropped before the name check, so they neither
            // get a method nor take part in a clash.
            val properties = getDeclaredProperties(resolved).filterNot { containsDefaultRule(it.type) }
            // The inherited set is compared by identity on the next line, so a property object the
            // scope shares with one of its traits gets its accessor only from the trait interface.
            val inherited = resolved.traits.flatMapTo(HashSet()) { it.properties }
            checkNames(properties)
            val out = site.builder.body
            doc(out, "", docs, site, qname)
            // A facade permitted by any union must be `non-sealed`, because Java requires each
            // permitted subtype to be final, sealed or non-sealed, and an interface cannot be
            // final.
            out.append("public ${if (unions.isEmpty()) "" else "non-sealed "}interface $name extends ${(listOf(facade) + traits + unions).joinToString(", ")} {\n")
            for (p in properties.filter { p -> inherited.none { it === p } }) {
                doc(out, "    ", p.docs, site, qname)
                out.append("    ${provider(site)}<${javaType(site, p.type)}> ${JavaNames.javaName(p.name)}();\n\n")
            }
            val node = site.typeRef("ConfigurationNode", XDL_API)
            val providers = site.typeRef("ProviderFactory", "org.gradle.api.provider")
            out.append("    /// The facade of `node`, reading each value when it is asked for.\n")
            out.append("    static $name from($node node, $providers providers) {\n        return new $name() {\n")
            // The anonymous class implements all properties, including those whose accessors the
            // trait interfaces declare.
            for (p in properties) {
                out.append("            @Override\n            public ${provider(site)}<${javaType(site, p.type)}> ${JavaNames.javaName(p.name)}() {\n")
                // `providers.provider` defers the read: `fieldRead` runs against `node` only when
                // the `Provider` is queried.
                out.append("                return providers.provider(() -> ${fieldRead(site, p)});\n            }\n\n")
            }
            // This removes the blank line after the last method; with no properties it removes the
            // newline after the anonymous class's opening brace instead.
            out.setLength(out.length - 1)
            out.append("        };\n    }\n}\n")
        }

        /**
         * A trait interface extends only `Facade`, declares its accessors and has no `from`, since
         * scopes implement its methods in their own factories.
         */
        private fun trait(site: Site, qname: QName, decl: TraitDecl, properties: List<ResolvedProperty>) {
            val out = site.builder.body
            val shown = properties.filterNot { containsDefaultRule(it.type) }
            checkNames(shown)
            doc(out, "", decl.docs, site, qname)
            out.append("public interface ${JavaNames.javaName(qname.last)} extends ${site.typeRef("Facade", XDL_API)} {\n")
            for (p in shown) {
                doc(out, "    ", p.docs, site, qname)
                out.append("    ${provider(site)}<${javaType(site, p.type)}> ${JavaNames.javaName(p.name)}();\n")
            }
            out.append("}\n")
        }

        /**
         * Permits entries, wrapper records and switch cases are built in one pass over the
         * branches, so all three follow the branch order.
         */
        private fun union(site: Site, qname: QName, decl: TypeAliasDecl, type: ResolvedUnion) {
            val name = JavaNames.javaName(qname.last)
            val permits = ArrayList<String>()
            val wrappers = StringBuilder()
            val cases = StringBuilder()
            val node = site.typeRef("ConfigurationNode", XDL_API)
            val providers = site.typeRef("ProviderFactory", "org.gradle.api.provider")
            for ((i, branch) in type.branches.withIndex()) {
                // Each branch needs a label, because the label is the string the generated switch
                // compares with `node.resolvedBranch()`.
                val label = XdlsDocResolver.branchName(branch) ?: throw RenderFailure(decl.name.loc, "a branch of union '${qname.last}' has no name")
                // The branch value is read from the same `node` at depth 0, so the lambdas inside
                // it start at `n0`, `k0` and `v0`.
                val read = read(site, branch, "node", 0).payload
                // A permitted facade is returned by its own `from` as a subtype of the union; any
                // other branch is wrapped so the switch still yields a union value.
                when (val carried = carry(branch, qname)) {
                    is CarriedBranch.Permitted -> {
                        permits += typeName(site, carried.decl)
                        cases.append("            case ${javaLiteral(label)} -> $read;\n")
                    }
                    is CarriedBranch.Wrapped -> {
                        // The wrapper is nested in the union, so `permits` names it as
                        // `Union.Wrapper`.
                        permits += "$name.${carried.name}"
                        // Branch docs are matched by position; a branch without one gets no doc
                        // comment.
                        doc(wrappers, "    ", type.branchDocs.getOrNull(i).orEmpty(), site, qname)
                        // A Java record is implicitly final, which satisfies the rule for
                        // permitted subtypes of a sealed interface.
                        wrappers.append("    record ${carried.name}(${javaType(site, branch)} value) implements $name {\n    }\n\n")
                        cases.append("            case ${javaLiteral(label)} -> new ${carried.name}($read);\n")
                    }
                }
            }
            val out = site.builder.body
            doc(out, "", decl.docs, site, qname)
            out.append("public sealed interface $name permits ${permits.joinToString(", ")} {\n")
            out.append(wrappers)
            out.append("    /// The branch `node` took.\n    static $name from($node node, $providers providers) {\n")
            out.append("        return switch (node.resolvedBranch()) {\n").append(cases)
            // The `default` case makes the switch over a `String` exhaustive and throws on a
            // branch name the union does not list.
            out.append("            default -> throw new IllegalStateException(\"no branch '\" + node.resolvedBranch() + \"' in union ${qname.last}\");\n")
            out.append("        };\n    }\n}\n")
        }

        /** A symbol set as an enum, or null when the refinement is no symbol set. */
        private fun symbolEnum(site: Site, qname: QName, decl: TypeAliasDecl, type: ResolvedRefinement): Unit? {
            // A null return makes `render` return null too, so a refinement that is not a symbol
            // set gets no file.
            val symbols = TypeRendering.symbolSet(type) ?: return null
            // When two symbols map to one constant, `associateBy` keeps only the last of them, so
            // the map is smaller than the list, which the next check detects.
            val constants = symbols.associateBy { EnumConstantNames.constantName(it) }
            if (constants.size != symbols.size) {
                // The first group, in symbol order, that shares a constant is the one named in the
                // error.
                val clash = symbols.groupBy { EnumConstantNames.constantName(it) }.values.first { it.size > 1 }
                throw RenderFailure(decl.name.loc, "symbols ${clash.joinToString(" and ") { "':$it'" }} map to the same enum constant '${EnumConstantNames.constantName(clash[0])}'")
            }
            val name = JavaNames.javaName(qname.last)
            val out = site.builder.body
            doc(out, "", decl.docs, site, qname)
            out.append("public enum $name {\n")
            // Constants keep symbol order: two symbols give two `NAME("symbol")` lines joined by a
            // comma and a line break, then a semicolon and a blank line.
            out.append(constants.entries.joinToString(",\n", postfix = ";\n\n") { (constant, symbol) -> "    $constant(${javaLiteral(symbol)})" })
            out.append("    private final String symbol;\n\n    $name(String symbol) {\n        this.symbol = symbol;\n    }\n\n")
            out.append("    /// The symbol as written, without its colon.\n    public String symbol() {\n        return symbol;\n    }\n\n")
            out.append("    /// The constant of `symbol`.\n    public static $name fromSymbol(String symbol) {\n")
            // `fromSymbol` compares the stored text, which has no colon, against the argument, so
            // callers pass the symbol without its colon.
            out.append("        for ($name constant : values()) {\n            if (constant.symbol.equals(symbol)) return constant;\n        }\n")
            out.append("        throw new IllegalArgumentException(\"no constant of $name for :\" + symbol);\n    }\n}\n")
            return Unit
        }

        /**
         * A missing label becomes an empty one here; `union` already fails on an unnamed branch,
         * so only the `permittedIn` scan can pass one.
         */
        private fun carry(branch: ResolvedType, union: QName): CarriedBranch {
            val label = XdlsDocResolver.branchName(branch) ?: ""
            val generating = ctx.generatingDecl(branch)
            // Refinements, including those rendered as enums, are always wrapped; a branch with no
            // generating declaration is wrapped as well, and all others are decided by
            // `UnionBranches`.
            return if (generating == null || branch is ResolvedRefinement) CarriedBranch.Wrapped(foreignWrapperName(label))
            else branches.carry(label, generating, union)
        }

        /** Two properties that map to one Java method, or a property named like a method of Object. */
        private fun checkNames(properties: List<ResolvedProperty>) {
            // `put` returns the property that already held that method name, which is how a clash
            // is found.
            val seen = HashMap<String, ResolvedProperty>()
            for (p in properties) {
                val method = JavaNames.javaName(p.name)
                // The `Object` check comes first, so a single property with a reserved name fails
                // even when nothing clashes with it.
                if (method in OBJECT_METHODS) throw RenderFailure(p.declaredAt, "property '${p.name}' would hide the method '$method' of java.lang.Object; rename it")
                seen.put(method, p)?.let { throw RenderFailure(p.declaredAt, "properties '${it.name}' and '${p.name}' map to the same Java method '$method'") }
            }
        }

        private fun provider(site: Site) = site.typeRef("Provider", "org.gradle.api.provider")

        /** The Java type of a value of [type], boxed. */
        private fun javaType(site: Site, type: ResolvedType): String = when (type) {
            is ResolvedPrimitive -> boxed(type.kind)
            is ResolvedRefinement -> if (TypeRendering.symbolSet(type) != null) typeName(site, type.aliasName) else javaType(site, type.base)
            is ResolvedList -> "${site.typeRef("List", "java.util")}<${javaType(site, type.element)}>"
            is ResolvedMap -> "${site.typeRef("Map", "java.util")}<${javaType(site, type.key)}, ${javaType(site, type.value)}>"
            is ResolvedRecord -> typeName(site, type.qname)
            is ResolvedRoot -> typeName(site, type.qname)
            is ResolvedExtension -> typeName(site, type.qname)
            is ResolvedUnion -> typeName(site, type.aliasName)
            // Properties with defaults rules are filtered out before rendering, so reaching this
            // case fails at the site's location.
            ResolvedDefaultRule -> throw RenderFailure(site.loc, "a defaults rule has no Java type")
        }

        /**
         * Java generics take only reference types, so each primitive is boxed, and `Float` becomes
         * `Double`.
         */
        private fun boxed(kind: PrimitiveKind): String = when (kind) {
            PrimitiveKind.Bool -> "Boolean"
            PrimitiveKind.Int -> "Integer"
            PrimitiveKind.Float -> "Double"
            PrimitiveKind.String, PrimitiveKind.Symbol -> "String"
        }

        /**
         * The site decides how the reference to `qname`'s Java type is written into the file.
         */
        private fun typeName(site: Site, qname: QName): String =
            site.typeRef(JavaNames.javaName(qname.last), qname.parts.dropLast(1).joinToString("."))

        /** The read of property [p] from `node`: `field` when required, `findField` when optional. */
        private fun fieldRead(site: Site, p: ResolvedProperty): String {
            val name = javaLiteral(p.name)
            // A required property reads through `field`; an optional one maps `findField`'s result
            // and yields null when the field is absent, for example `node.findField("x").map(n ->
            // n.asList(n1 -> n1.asInt())).orElse(null)`.
            if (!p.optional) return checked(site, read(site, p.type, "node.field($name)", 0))
            return "node.findField($name).map(n -> ${checked(site, read(site, p.type, "n", 1))}).orElse(null)"
        }

        private fun checked(site: Site, read: ValuePayload<String>): String {
            // An obscured read stops generation, because Java would resolve the first segment of
            // the qualified name as the variable instead of a package.
            if (read.obscured) throw RenderFailure(site.loc, "a qualified type name in '${read.payload}' is obscured by a variable of the generated code; rename its package")
            return read.payload
        }

        /**
         * The Java expression reading a value of [type] from the node [node]. It is obscured when a
         * type name it writes qualified starts like a variable of the generated code.
         */
        private fun read(site: Site, type: ResolvedType, node: String, depth: Int): ValuePayload<String> {
            // The regex captures the first segment of each dotted name `a.B.`; `node.field(` does
            // not match, but `node.x.Foo.from(` captures `node`. An obscured flag from an inner
            // read carries outward.
            fun of(text: String, vararg inner: ValuePayload<String>): ValuePayload<String> {
                val qualified = Regex("""\b([a-z]\w*)\.[A-Za-z_]\w*\.""").findAll(text).map { it.groupValues[1] }
                val obscured = inner.any { it.obscured } || qualified.any { it == "node" || it == "providers" || Regex("[nkv]\\d+").matches(it) }
                return ValuePayload(text, obscured)
            }
            return when (type) {
                is ResolvedPrimitive -> of("$node.${primitiveRead(type.kind)}")
                is ResolvedRefinement -> if (TypeRendering.symbolSet(type) != null) of("${typeName(site, type.aliasName)}.fromSymbol($node.asString())")
                    else read(site, type.base, node, depth)
                is ResolvedList -> {
                    // Each nesting level gets its own lambda parameters, `n<depth>`, `k<depth>`
                    // and `v<depth>`, because Java forbids a lambda parameter that redeclares an
                    // enclosing one. For example, a list of int lists gives `node.asList(n0 ->
                    // n0.asList(n1 -> n1.asInt()))`.
                    val element = read(site, type.element, "n$depth", depth + 1)
                    of("$node.asList(n$depth -> ${element.payload})", element)
                }
                is ResolvedMap -> {
                    val key = read(site, type.key, "k$depth", depth + 1)
                    val value = read(site, type.value, "v$depth", depth + 1)
                    of("$node.asMap(k$depth -> ${key.payload}, v$depth -> ${value.payload})", key, value)
                }
                is ResolvedRecord, is ResolvedRoot, is ResolvedExtension, is ResolvedUnion -> of("${javaType(site, type)}.from($node, providers)")
                ResolvedDefaultRule -> throw RenderFailure(site.loc, "a defaults rule has no Java value")
            }
        }

        /**
         * These read calls line up with the kinds in `boxed`, so each read matches the declared
         * accessor type.
         */
        private fun primitiveRead(kind: PrimitiveKind): String = when (kind) {
            PrimitiveKind.Bool -> "asBool()"
            PrimitiveKind.Int -> "asInt()"
            PrimitiveKind.Float -> "asFloat()"
            PrimitiveKind.String, PrimitiveKind.Symbol -> "asString()"
        }

        /** [docs] as a Markdown doc comment, its references linked to the Java elements they name. */
        private fun doc(out: StringBuilder, indent: String, docs: List<DocComment>, site: Site, decl: QName) {
            // Empty docs return before any `DocReferences` is built.
            if (docs.isEmpty()) return
            val file = site.scope.file
            // References resolve from the file's package and imports, relative to `decl`.
            val references = DocReferences(resolver, DocScope(file.packageParts, file.imports, decl), file.packageParts.joinToString("."), branches, registry)
            for (doc in docs) {
                val text = DocMarkdownEscaper.escape(doc.text) { reference -> references.translationOf(reference, doc.text) }
                // An empty line is written as a bare `///`, with no trailing space.
                text.lines().forEach { out.append(indent).append(if (it.isEmpty()) "///" else "/// $it").append('\n') }
            }
        }

        /**
         * Literals are escaped by `CarrierGenerator`, so both generators write Java strings the
         * same way.
         */
        private fun javaLiteral(text: String): String = CarrierGenerator.javaString(text)
    }
}
