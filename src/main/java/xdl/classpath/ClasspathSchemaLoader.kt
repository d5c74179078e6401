/*
 * Finds xdl schemas and plugin descriptors under `META-INF/xdl/` in jars or unpacked directories,
 * and Gradle plugin descriptors in jars. Jar and directory sources are first turned into a Root
 * holding its matching entries as path/text pairs. The roots then get a shared qualifier from
 * disambiguatedNames, applied by index. Each entry comes out named as `qualifier!path`, ordered by
 * root and then by path. Entry filtering goes through isEntry, which checks prefix, suffix and the
 * `..` segment test.
 */
package xdl.classpath

import java.io.File
import java.util.jar.JarEntry
import java.util.jar.JarFile
import xdl.eval.NamedSchema

/**
 * Loads (`.xdls`) schemas and `.xdl` plugin descriptors packaged under `META-INF/xdl/`.
 *
 * Two sources are supported, both walked deterministically:
 *  - a **jar**: `META-INF/xdl/` entries, alphabetically;
 *  - a **directory** root (an unpacked sourceset or extracted output): `META-INF/xdl/`
 *    files resolved from the root, alphabetically by relative path.
 */
object ClasspathSchemaLoader {
    /**
     * Both schemas and descriptors must sit under this prefix; deeper subdirectories still match
     * because only the start is checked.
     */
    private const val PACKED_PREFIX = "META-INF/xdl/"
    private const val SCHEMA_SUFFIX = ".xdls"
    /**
     * `.xdls` does not end with `.xdl`, so no entry counts as both a schema and a descriptor.
     */
    private const val DESCRIPTOR_SUFFIX = ".xdl"
    private const val GRADLE_PLUGINS_PREFIX = "META-INF/gradle-plugins/"
    private const val PROPERTIES_SUFFIX = ".properties"

    /**
     * Plugin ids from plugin descriptors across **any** jar, with no runtime loading.
     * Walks every matching entry (not just the first), so a multi-plugin jar
     * contributes all its ids.
     *
     * Accepted in either encoding: a xdl descriptor `META-INF/xdl/<id>.xdl`, or a
     * Gradle-style `META-INF/gradle-plugins/<id>.properties`. Both derive the id
     * from the file name and need no parsing.
     */
    fun allPluginIdsFromJars(jars: List<File>): Set<String> =
        buildSet {
            // Ids go into a set, so the same id from several jars or encodings appears once; paths
            // that are not regular files are skipped.
            jars.forEach { jar ->
                if (jar.isFile) {
                    JarFile(jar).use { f ->
                        f.entries().asSequence()
                            .filter { !it.isDirectory }
                            .forEach { e ->
                                when {
                                    // The two prefixes differ, so at most one branch applies; for
                                    // example `META-INF/xdl/a.b.xdl` yields id `a.b`.
                                    isDescriptorEntry(e.name) -> add(pluginIdOf(e.name, DESCRIPTOR_SUFFIX))
                                    isGradlePluginDescriptor(e.name) -> add(pluginIdOf(e.name, PROPERTIES_SUFFIX))
                                }
                            }
                    }
                }
            }
        }

    /**
     * Parses each root as an **unpacked directory** (walked via [SchemaRoot.directory]) and
     * collects every packed schema under it, in deterministic order (in the given root
     * order, then by relative path).
     */
    fun loadDirectories(roots: List<SchemaRoot>): List<NamedSchema> = toNamedSchemas(roots.map { directoryRoot(it) })

    /**
     * Descriptor source (`.xdl`) of the plugins declared in each jar, in deterministic
     * root-then-path order.
     */
    fun descriptorDocsFromJars(jars: List<File>): List<PluginDescriptorDoc> {
        // Non-file paths are dropped before naming, so `names` stays index-aligned with `roots`.
        val roots = jars.filter { it.isFile }.map { jar -> jarRoot(jar) { isDescriptorEntry(it) } }
        // Qualifiers are computed over all jars together, so two jars with the same file name get
        // distinct document names.
        val names = disambiguatedNames(roots)
        return roots.flatMapIndexed { i, root ->
            root.entries.map { (path, text) ->
                PluginDescriptorDoc(pluginIdOf(path, DESCRIPTOR_SUFFIX), documentName(names[i], path), text)
            }
        }
    }

    /**
     * Extracts the jar's packed schemas to disk under [into] (evaluated only when needed),
     * preserving the entry path. Returns the number of entries extracted.
     */
    fun extract(
        jar: File,
        into: () -> File,
    ): Int {
        var n = 0
        // The lazy `root` calls `into` only when a first matching entry is written, so a jar with
        // no schemas creates nothing on disk.
        JarFile(jar).use { f ->
            val root: File by lazy { into() }
            for (e in schemaEntries(f)) {
                // The entry name keeps its `META-INF/xdl/...` path relative to `root`, and the
                // `..` check in isEntry rejects entries with parent segments.
                val target = File(root, e.name)
                // Parent folders are created per entry because nested paths may need directories
                // that do not exist yet.
                target.parentFile.mkdirs()
                f.getInputStream(e).use { input -> target.outputStream().use { output -> input.copyTo(output) } }
                n++
            }
        }
        return n
    }

    /** A jar root's matching entries read into memory, in path order, keyed by jar entry path. */
    private fun jarRoot(
        jar: File,
        accept: (String) -> Boolean,
    ): Root {
        // All matching entries are read fully into memory as UTF-8 text before the jar is closed
        // by `use`.
        val entries =
            JarFile(jar).use { f ->
                f
                    .entriesMatching(accept)
                    .sortedBy { it.name }
                    .map { it.name to f.getInputStream(it).use { s -> s.readBytes().toString(Charsets.UTF_8) } }
                    .toList()
            }
        // Jar roots carry no owner, so duplicate jar file names are told apart by absolute path
        // alone.
        return Root(jar.name, null, jar.absolutePath, entries)
    }

    /**
     * An unpacked directory root (walked via [SchemaRoot.directory]) as a [Root] with its
     * `META-INF/xdl/` `.xdls` files keyed by relative path (with `/` separators so the
     * qualifying `!<relPath>` matches jar entry paths), sorted for determinism.
     */
    private fun directoryRoot(root: SchemaRoot): Root {
        val dir = root.directory
        // The whole tree is walked, but only relative paths that pass isSchemaEntry are kept;
        // sorting makes the order independent of file-system walk order.
        val entries =
            dir.walkTopDown()
                .filter { it.isFile }
                .map { it.relativeTo(dir).invariantSeparatorsPath }
                .filter { isSchemaEntry(it) }
                .sorted()
                .map { rel -> rel to dir.resolve(rel).readText(Charsets.UTF_8) }
                .toList()
        // Unlike jar roots, directory roots pass the owner from SchemaRoot, which allows the
        // `name@owner` qualifier.
        return Root(dir.name, root.owner, dir.absolutePath, entries)
    }

    /**
     * Schemas in deterministic order: by root, then by entry path, each named with the
     * root's qualifier from [disambiguatedNames].
     */
    private fun toNamedSchemas(roots: List<Root>): List<NamedSchema> {
        val names = disambiguatedNames(roots)
        // `names[i]` relies on disambiguatedNames returning one qualifier per root in the same
        // order.
        return roots.flatMapIndexed { i, root ->
            root.entries.map { (path, text) -> NamedSchema(documentName(names[i], path), text) }
        }
    }

    /** Synthetic qualifying name, not a path on disk. */
    private fun documentName(rootName: String, entryPath: String): String = "$rootName!$entryPath"

    /**
     * Per-root document qualifier, unique even for two different jars with the same file
     * name. Resolution order: distinct [Root.name] → distinct name and owner
     * (`name@owner`) → full absolute path (`name@path`). A root with no owner falls
     * straight through to path. Returned parallel to [roots].
     */
    private fun disambiguatedNames(roots: List<Root>): List<String> {
        // Counting runs over the whole list. If roots `main`/`app`, `main`/`lib` and `main`/no
        // owner are given, `main` alone is ambiguous.
        val nameCounts = roots.groupingBy { it.name }.eachCount()
        val ownerCounts = roots.groupingBy { it.name to it.owner }.eachCount()
        return roots.map { root ->
            when {
                nameCounts.getValue(root.name) == 1 -> root.name
                // In that example this gives `main@app` and `main@lib`, while the ownerless root
                // falls to `main@<absolute path>`.
                root.owner != null && ownerCounts.getValue(root.name to root.owner) == 1 -> "${root.name}@${root.owner}"
                else -> "${root.name}@${root.path}"
            }
        }
    }

    private fun schemaEntries(jar: JarFile): Sequence<JarEntry> = jar.entriesMatching { isSchemaEntry(it) }

    /**
     * Directory entries are excluded before `accept` sees a name, so callers only test file entry
     * names.
     */
    private fun JarFile.entriesMatching(accept: (String) -> Boolean): Sequence<JarEntry> =
        entries().asSequence().filter { !it.isDirectory && accept(it.name) }

    internal fun isSchemaEntry(name: String) = isEntry(name, SCHEMA_SUFFIX)

    internal fun isDescriptorEntry(name: String) = isEntry(name, DESCRIPTOR_SUFFIX)

    private fun isEntry(
        name: String,
        suffix: String,
    ) = name.startsWith(PACKED_PREFIX) && name.endsWith(suffix) && !hasParentSegment(name)

    /** A Gradle-style plugin descriptor (`META-INF/gradle-plugins/<id>.properties`). */
    private fun isGradlePluginDescriptor(name: String) =
        name.startsWith(GRADLE_PLUGINS_PREFIX) && name.endsWith(PROPERTIES_SUFFIX) && !hasParentSegment(name)

    // Never admit a `..` path segment.
    private fun hasParentSegment(name: String) = name.splitToSequence('/').any { it == ".." }

    /**
     * Only the last path segment is kept and the suffix stripped, so
     * `META-INF/gradle-plugins/a.b.properties` gives `a.b`.
     */
    private fun pluginIdOf(
        entryName: String,
        suffix: String,
    ) = entryName.substringAfterLast('/').removeSuffix(suffix)

    /** One search root: its entries as (path-in-root, source) read from a jar or an unpacked directory. */
    private class Root(
        val name: String,
        val owner: String?,
        val path: String,
        val entries: List<Pair<String, String>>,
    )
}
