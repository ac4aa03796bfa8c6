/*
 * Makes a fresh, empty collection or map on each construct call, chosen by kind 13 to 21; any
 * other kind throws.
 */
package app.serial

import app.reflect.ObjectConstructor
import java.util.ArrayDeque
import java.util.TreeMap
import java.util.TreeSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentSkipListMap

/** A new default collection or map, chosen by kind. */
class CollectionConstructor(private val kind: Int) : ObjectConstructor {
    /**
     * Kinds 20 and 21 give the same runtime class, LinkedHashMap, because erasure drops the key
     * type.
     */
    override fun construct(): Any = when (kind) {
        13 -> TreeSet<Any?>()
        14 -> LinkedHashSet<Any?>()
        15 -> ArrayDeque<Any?>()
        16 -> ArrayList<Any?>()
        17 -> ConcurrentSkipListMap<Any?, Any?>()
        18 -> ConcurrentHashMap<Any?, Any?>()
        19 -> TreeMap<Any?, Any?>()
        20 -> LinkedHashMap<Any?, Any?>()
        21 -> LinkedHashMap<String, Any?>()
        else -> throw IllegalArgumentException("Unknown collection kind: $kind")
    }
}
