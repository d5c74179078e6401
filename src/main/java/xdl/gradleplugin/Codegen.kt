package xdl.gradleplugin

import xdl.classpath.PluginDescriptorDoc
import xdl.conventions.JavaNames
import xdl.data.ast.NamedBlock
import xdl.data.ast.StringValue
import xdl.defaults.AuthorityOrder
import xdl.defaults.ContributorId
import xdl.defaults.DefaultsComposer
import xdl.defaults.DefaultsResolution
import xdl.defaults.LayerId
import xdl.defaults.Layers
import xdl.defaults.PresetInput
import xdl.defaults.presetNamesOf
import xdl.defaults.presetVisibilityViolations
import xdl.eval.DefaultsEnvironment
import xdl.eval.DidYouMean
import xdl.eval.EvalError
import xdl.eval.Evaluator
import xdl.eval.NamedSchema
import xdl.eval.ParsedNamedSchema
import xdl.eval.QName
import xdl.eval.RegistryBuildResult
import xdl.eval.ResolvedRoot
import xdl.eval.SchemaRegistry
import xdl.eval.XdlsDocResolver
import xdl.gradleplugin.internal.CarrierGenerator
import xdl.gradleplugin.internal.JavaGenerator
import xdl.gradleplugin.internal.PluginDescriptor
import xdl.gradleplugin.internal.SchemaUniverse
import xdl.schema.ParseResult
import xdl.schema.Parser
import xdl.schema.ast.RootDecl
import xdl.schema.ast.packageParts
import xdl.text.SourceMap
import xdl.text.locationPrefix

/**
 * The codegen driver: schemas in, facade + carrier sources out, every author mistake located.
 *
 * It parses the build's schemas, builds the [SchemaUniverse]s and the [SchemaRegistry], runs the
 * [JavaGenerator], and generates one carrier per plugin config.
 *
 * Every carrier is preceded by checks of its paired `.xdl` config: a schema check by
 * [Evaluator.evaluate], preset visibility, declared plugin ids, class references and defaults
 * resolution. The first of these errors by location fails codegen as a [CodegenException].
 */
object Codegen {
    private val BOOTSTRAP_PACKAGE = "xdl.gradle.bootstrap".split('.')
    private val PLUGIN_LAYER = LayerId("plugin")

    /**
     * The generation entry point.
     *
     * @param importedSchemas dependency schemas: they join the registry and lookups, but no facades are
     *   generated for them.
     * @param configs plugin `.xdl` config documents, documentName → source. Each generates ONE carrier.
     * @param classpathPluginIds the plugin ids this build resolves elsewhere; a config may declare them.
     * @param dependencyDescriptorDocs the `.xdl` plugin descriptors shipped by dependencies; they are
     *   context for preset visibility and defaults composition. The first doc for an id wins.
     * @throws CodegenException on any located facade / parse / schema-mismatch error.
     */
    fun generate(
        schemas: List<NamedSchema>,
        importedSchemas: List<NamedSchema> = emptyList(),
        configs: Map<String, String> = emptyMap(),
        classpathPluginIds: Set<String> = emptySet(),
        dependencyDescriptorDocs: List<PluginDescriptorDoc> = emptyList(),
    ): CodegenOutput {
        val parsedSourceFiles = schemas.map { parseSchema(it) }
        val parsedImportedFiles = importedSchemas.map { parseSchema(it) }

        // TWO universes: the GENERATED universe sees only this build's own schemas, while lookups see
        // every schema the build can name, own and imported.
        val universe = SchemaUniverse.build(parsedSourceFiles)
        // With no imports the lookup universe is the same instance as the generated universe, so
        // it is built once.
        val lookupUniverse =
            if (parsedImportedFiles.isEmpty()) {
                universe
            } else {
                SchemaUniverse.build(parsedSourceFiles + parsedImportedFiles)
            }
        // The registry spans own and imported schemas; any registry error fails codegen at its first error.
        val buildResult =
            SchemaRegistry.buildFromParsed(
                (parsedSourceFiles + parsedImportedFiles).map {
                    ParsedNamedSchema(it.documentName, it.file, it.sourceMap)
                },
            )
        return when (buildResult) {
            is RegistryBuildResult.Built -> {
                val registry = buildResult.registry
                // Only this build's own roots are checked, but the lookup goes through the
                // registry, so a bootstrap root from an imported schema still counts.
                checkBootstrapBlockNamesAreFree(registry, parsedSourceFiles)

                // Carriers FIRST: a plugin config wrong enough to block generation fails before the
                // facades are generated.
                val carrierFiles = generateCarriers(registry, configs, classpathPluginIds, dependencyDescriptorDocs)

                val javaOutput = JavaGenerator.generate(universe, lookupUniverse, registry)
                // This runs after Java generation, because facade output paths are known only from
                // its declarations.
                checkCarrierPathsAreFree(javaOutput, carrierFiles)
                CodegenOutput(
                    javaFiles = javaOutput.files + carrierFiles,
                    facadeCount = javaOutput.facadeCount,
                    // Source-located warnings: doc references and shared root block names.
                    warnings = docReferenceWarnings(registry, parsedSourceFiles) +
                        sharedBlockNameWarnings(registry, parsedSourceFiles),
                )
            }
            is RegistryBuildResult.Errors -> {
                // Registry errors fail at the first error in list order, not the earliest
                // location. The source map lookup may come back null.
                val first = buildResult.errors.first()
                throw CodegenException(
                    documentName = first.documentName,
                    loc = first.loc,
                    sourceMap = buildResult.schemaSourceMaps[first.documentName],
                    message = first.message,
                )
            }
        }
    }

    private fun parseSchema(schema: NamedSchema): ParsedSchema =
        when (val result = Parser.parse(schema.documentName, schema.source)) {
            is ParseResult.Valid ->
                ParsedSchema(schema.documentName, result.file, result.sourceMap)
            is ParseResult.Invalid ->
                throw CodegenException(
                    documentName = schema.documentName,
                    loc = result.errors.first().loc,
                    sourceMap = result.sourceMap,
                    message = result.errors.first().message,
                )
        }

    /**
     * Refuse a root whose block name is already answered to by another root in the Gradle bootstrap
     * package: every consuming build writes the bootstrap's blocks.
     */
    private fun checkBootstrapBlockNamesAreFree(
        registry: SchemaRegistry,
        parsed: List<ParsedSchema>,
    ) {
        for (file in parsed) {
            val pkg = file.file.packageParts
            for (decl in file.file.decls) {
                if (decl !is RootDecl) continue
                val blockName = decl.root.blockName
                val own = QName(pkg + decl.name.name)
                val bootstrap =
                    registry.rootsWithBlockName(blockName.name).firstOrNull {
                        // Comparing the qualified names excludes the root itself. `dropLast(1)`
                        // strips the root's simple name to leave its package, e.g. parts
                        // `xdl.gradle.bootstrap.Foo` give `xdl.gradle.bootstrap`.
                        it.qname != own && it.qname.parts.dropLast(1) == BOOTSTRAP_PACKAGE
                    }
                if (bootstrap != null) {
                    throw CodegenException(
                        documentName = file.documentName,
                        loc = blockName.loc,
                        sourceMap = file.sourceMap,
                        message = "block name '${blockName.name}' is the Gradle bootstrap's ('${bootstrap.qname}'); " +
                            "every consuming build writes it, so a plugin root must choose another block name",
                    )
                }
            }
        }
    }

    /**
     * A facade whose output path coincides with a generated carrier cannot be written; the error is
     * located at the declaration's name.
     */
    private fun checkCarrierPathsAreFree(
        javaOutput: JavaGenerator.Output,
        carrierFiles: Map<String, String>,
    ) {
        // With no carriers no path can collide.
        if (carrierFiles.isEmpty()) return
        for ((path, entry) in javaOutput.declarations) {
            if (path in carrierFiles) {
                val name = entry.decl.name.name
                throw CodegenException(
                    documentName = entry.origin.documentName,
                    loc = entry.decl.name.loc,
                    sourceMap = entry.origin.sourceMap,
                    message =
                        "the facade for '$name' would be written to '$path', where a generated plugin carrier " +
                            "already is; package 'xdl.generated.plugins' is reserved for the carriers " +
                            "codegen generates from each '<plugin-id>.xdl' descriptor — declare '$name' in another package",
                )
            }
        }
    }

    /**
     * Doc-reference warnings of this build's own schemas, each located at its site.
     */
    private fun docReferenceWarnings(
        registry: SchemaRegistry,
        parsed: List<ParsedSchema>,
    ): List<String> {
        val resolver = XdlsDocResolver(registry)
        return parsed.flatMap { file ->
            resolver.warningsFor(file.documentName, file.file, file.sourceMap).map { warning ->
                locatedMessage(warning.documentName, warning.loc, file.sourceMap, warning.message)
            }
        }
    }

    /**
     * The registry's shared-root-block-name warnings, located; warnings from documents outside this
     * build's own schemas are dropped.
     */
    private fun sharedBlockNameWarnings(
        registry: SchemaRegistry,
        parsed: List<ParsedSchema>,
    ): List<String> {
        val sourceMaps = parsed.associate { it.documentName to it.sourceMap }
        return registry.warnings()
            .filter { it.code == "W-ROOT-BLOCK-NAME-SHARED" }
            .mapNotNull { w ->
                val map = sourceMaps[w.documentName] ?: return@mapNotNull null
                locatedMessage(w.documentName, w.loc, map, w.message)
            }
    }

    /**
     * One carrier per plugin-config document, generated only if the config passes every check.
     */
    private fun generateCarriers(
        registry: SchemaRegistry,
        configs: Map<String, String>,
        classpathPluginIds: Set<String>,
        dependencyDescriptorDocs: List<PluginDescriptorDoc>,
    ): Map<String, String> {
        val carriers = LinkedHashMap<String, String>()
        val host = PluginDescriptor.host(registry)
        // Parse every config once: ids, presets and declared ids are known before any check runs.
        // One id, one shipped dependency doc — first wins; dependency docs that do not parse are skipped.
        val dependencyDocs = parseDependencyDocs(dependencyDescriptorDocs, registry, host)
        // Every own config is parsed before any is checked, so the first unparsable config in map
        // order fails codegen before any carrier is generated.
        val ownDocs = parseOwnConfigs(configs, registry, host)
        for ((documentName, source) in configs) {
            // `getValue` cannot miss: `ownDocs` holds an entry for every key of `configs`.
            val own = ownDocs.getValue(documentName)
            val pluginId = own.pluginId
            // Schema check of this config alone; its errors are reported against this document.
            val structuralErrors =
                Evaluator
                    .evaluate(registry, own.file, own.sourceMap, DefaultsEnvironment.EMPTY, DefaultsComposer.ruleResolver)
                    .errors
                    .map { it.copy(documentName = documentName) }

            val declaredPlugins = own.declaredIds
            // Sibling configs of this build win an id collision with a dependency doc.
            val siblingDocs = ownDocs.values.filter { it.pluginId != pluginId }.associateBy { it.pluginId }
            // On the right of `+`, sibling configs replace any dependency doc with the same id.
            val allDocs = dependencyDocs + siblingDocs
            val visibilityErrors =
                checkPresetVisibility(documentName, pluginId, own.presetInputs, declaredPlugins, allDocs, registry)
            // Defaults composition: the config's own document plus its declared closure.
            val composedDocs =
                listOf(own) + declaredClosure(declaredPlugins.map { it.value }, allDocs).mapNotNull { allDocs[it] }
            val resolution = composeDefaults(composedDocs, registry, host)
            // A resolve error the visibility scan already reports at the same site is one defect, one
            // message — keep the visibility diagnostic.
            val visibilitySites = visibilityErrors.map { it.documentName to it.loc }.toSet()
            val survivingResolveErrors =
                resolution.environment.errors.filterNot { (it.documentName to it.loc) in visibilitySites }
            // Declared ids resolve on the classpath or against sibling configs.
            val validIds: Set<String> = classpathPluginIds + siblingDocs.keys
            val declaredIdErrors = checkDeclaredIds(documentName, pluginId, declaredPlugins, validIds)

            val pool =
                structuralErrors + visibilityErrors + declaredIdErrors +
                    classRefErrors(documentName, PluginDescriptor.body(own.file)) +
                    survivingResolveErrors
            if (pool.isNotEmpty()) {
                // Errors from every check compete by location alone, so the earliest site wins
                // regardless of which check found it or the order the pool was built in.
                val first = pool.minBy { it.loc }
                // A surviving resolve error may sit in a sibling or dependency document, so each
                // composed document's own source map locates it; anything else falls back to this
                // config's map.
                val sourceMaps = composedDocs.associate { it.documentName to it.sourceMap }
                throw CodegenException(
                    documentName = first.documentName,
                    loc = first.loc,
                    sourceMap = sourceMaps[first.documentName] ?: own.sourceMap,
                    message = first.message,
                )
            }

            // Sorted, so the carrier's dependency list does not depend on declaration order.
            val dependsOn = declaredPlugins.map { it.value }.sorted()
            val carrier = CarrierGenerator.generate(pluginId, own.file, source, dependsOn, registry)
            // Two ids mapping to one carrier class have no source location of their own; fail rather than
            // write one carrier over the other.
            check(carrier.path !in carriers) {
                "two plugins generate the same carrier class '${carrier.path}'; their ids collide under " +
                    "carrier naming — rename one so the ids differ by more than a separator"
            }
            carriers[carrier.path] = carrier.source
        }
        return carriers
    }

    /**
     * Compose the given config documents at [PLUGIN_LAYER], authority by reachability over their
     * declared ids.
     */
    private fun composeDefaults(
        docs: List<ParsedConfigDoc>,
        registry: SchemaRegistry,
        host: ResolvedRoot,
    ): DefaultsResolution {
        val contributions = docs.flatMap {
            DefaultsComposer.contributionsFor(it.documentName, it.file, registry, PLUGIN_LAYER, ContributorId(it.pluginId), host)
        }
        // The `LinkedHashSet` keeps declaration order and drops a repeated declared id.
        val dependsOn = docs.associate { doc ->
            ContributorId(doc.pluginId) to doc.declaredIds.map { ContributorId(it.value) }.toCollection(LinkedHashSet())
        }
        return DefaultsComposer.resolve(
            contributions,
            Layers.single(PLUGIN_LAYER),
            AuthorityOrder.reachability(dependsOn),
            registry,
        )
    }

    /**
     * A declared id must name a plugin this build can see — on its classpath, or a sibling config — and
     * must not be the config's own id.
     */
    private fun checkDeclaredIds(
        documentName: String,
        pluginId: String,
        declaredPlugins: List<StringValue>,
        validIds: Set<String>,
    ): List<EvalError> =
        declaredPlugins.mapNotNull { declared ->
            when {
                // Self-declaration is tested first, so a config naming its own id gets this
                // message even if that id is also on the classpath.
                declared.value == pluginId ->
                    EvalError(declared.loc, documentName, "plugin '${declared.value}' cannot declare itself")
                declared.value !in validIds ->
                    EvalError(
                        declared.loc,
                        documentName,
                        "plugin id '${declared.value}' does not resolve on this plugin's dependency classpath " +
                            "or its sibling configs${DidYouMean.suggest(declared.value, validIds) ?: ""}",
                    )
                else -> null
            }
        }

    /** A parsed plugin-config document: the own file, or an imported dependency's descriptor. */
    private class ParsedConfigDoc(
        val pluginId: String,
        val documentName: String,
        parsed: xdl.data.ParseResult.Valid,
        registry: SchemaRegistry,
        host: ResolvedRoot?,
    ) {
        val file = parsed.file
        val sourceMap = parsed.sourceMap
        val presetInputs = DefaultsComposer.extractPresets(documentName, file, registry, host)
        val declaredIds = PluginDescriptor.declaredPluginIds(PluginDescriptor.body(file))
    }

    private fun parseDependencyDocs(
        docs: List<PluginDescriptorDoc>,
        registry: SchemaRegistry,
        host: ResolvedRoot,
    ): Map<String, ParsedConfigDoc> {
        val out = LinkedHashMap<String, ParsedConfigDoc>()
        for (doc in docs) {
            // The first parsed doc for an id wins. An unparsable doc is skipped without claiming
            // its id, so a later doc with the same id can still take it.
            if (doc.pluginId in out) continue
            val parsed = (xdl.data.Parser.parse(doc.documentName, doc.source) as? xdl.data.ParseResult.Valid) ?: continue
            out[doc.pluginId] = ParsedConfigDoc(doc.pluginId, doc.documentName, parsed, registry, host)
        }
        return out
    }

    private fun parseOwnConfigs(
        configs: Map<String, String>,
        registry: SchemaRegistry,
        host: ResolvedRoot,
    ): Map<String, ParsedConfigDoc> =
        configs.entries.associate { (documentName, source) ->
            when (val parsed = xdl.data.Parser.parse(documentName, source)) {
                is xdl.data.ParseResult.Valid ->
                    documentName to
                        ParsedConfigDoc(PluginDescriptor.pluginIdOf(documentName), documentName, parsed, registry, host)
                is xdl.data.ParseResult.Invalid -> {
                    // A config that does not parse fails at its first parse error.
                    val e = parsed.errors.first()
                    throw CodegenException(documentName, e.loc, parsed.sourceMap, e.message)
                }
            }
        }

    /**
     * The declared plugins and their declared plugins, transitively, as far as [docs] knows them.
     */
    private fun declaredClosure(
        directIds: List<String>,
        docs: Map<String, ParsedConfigDoc>,
    ): Set<String> {
        val closure = LinkedHashSet<String>()
        val queue = ArrayDeque(directIds)
        while (queue.isNotEmpty()) {
            val id = queue.removeFirst()
            // A repeated id is skipped, so declaration cycles terminate. Unknown ids still enter
            // the closure but add nothing to the queue.
            if (!closure.add(id)) continue
            docs[id]?.declaredIds?.forEach { queue.addLast(it.value) }
        }
        return closure
    }

    /**
     * A preset reference resolves to the config's own presets or a directly declared plugin's presets.
     * Each violation is a located error; the owner index lets it name where a preset lives.
     */
    private fun checkPresetVisibility(
        documentName: String,
        pluginId: String,
        ownPresetInputs: List<PresetInput>,
        declaredPlugins: List<StringValue>,
        docs: Map<String, ParsedConfigDoc>,
        registry: SchemaRegistry,
    ): List<EvalError> {
        val ownNames = ownPresetInputs.presetNamesOf()
        // Owner index: the first owner of a preset name wins, the config's own presets first.
        val ownerByName = LinkedHashMap<String, String>()
        // The own names go in first, so `putIfAbsent` attributes a name shared with a dependency
        // to this config.
        for (name in ownNames) ownerByName.putIfAbsent(name, pluginId)
        for (dep in docs.values) {
            for (name in dep.presetInputs.presetNamesOf()) ownerByName.putIfAbsent(name, dep.pluginId)
        }
        val allowed = LinkedHashSet(ownNames)
        for (declared in declaredPlugins) {
            // Only directly declared plugins extend the allowed set; transitive ones are composed
            // for defaults but their presets stay invisible here. An id with no known document
            // adds nothing.
            docs[declared.value]?.let { allowed += it.presetInputs.presetNamesOf() }
        }
        return presetVisibilityViolations(documentName, ownPresetInputs, allowed, ownerByName, registry)
    }

    /**
     * Located errors for the plugin body's implementation class reference and reaction references
     * that [JavaNames.classRefProblem] rejects.
     */
    private fun classRefErrors(
        documentName: String,
        pluginBody: NamedBlock?,
    ): List<EvalError> =
        if (pluginBody == null) emptyList()
        else (listOfNotNull(PluginDescriptor.implementationClassRef(pluginBody)) + PluginDescriptor.reactionRefs(pluginBody))
            .mapNotNull { ref ->
                val problem = JavaNames.classRefProblem(ref.value) ?: return@mapNotNull null
                // The end location is passed along, so the error spans the whole reference rather
                // than its first position.
                EvalError(ref.loc, documentName, problem, ref.endLoc)
            }
}

/**
 * Without a source map, locationPrefix receives a null location.
 */
internal fun locatedMessage(documentName: String, loc: Int, sourceMap: SourceMap?, message: String): String =
    "${locationPrefix(documentName, sourceMap?.resolve(loc))}:$message"
