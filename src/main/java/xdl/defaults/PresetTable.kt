package xdl.defaults

/** The composed presets by name, in definition order. */
class PresetTable private constructor(private val byName: Map<String, PresetEntry>) {
    fun get(name: String): PresetEntry? = byName[name]

    fun entries(): Map<String, PresetEntry> = byName

    fun isEmpty(): Boolean = byName.isEmpty()

    companion object {
        val EMPTY: PresetTable = PresetTable(emptyMap())

        /** A table of a copy of [entries]. */
        fun of(entries: Map<String, PresetEntry>): PresetTable = PresetTable(LinkedHashMap(entries))
    }
}
