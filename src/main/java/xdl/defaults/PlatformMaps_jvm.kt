package xdl.defaults

import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentHashMap

/** JVM implementations of the platform map factories. */
internal fun <K, V> identityMapOf(expectedSize: Int): MutableMap<K, V> =
    IdentityHashMap(expectedSize)

/**
 * ConcurrentHashMap rejects null keys and values.
 */
internal fun <K, V> threadSafeMapOf(): MutableMap<K, V> =
    ConcurrentHashMap()
