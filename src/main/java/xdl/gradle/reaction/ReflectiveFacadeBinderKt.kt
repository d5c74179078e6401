package xdl.gradle.reaction

/** Cache sentinel: no such Facade. */
internal val NO_FACADE: Class<*> = Void.TYPE
