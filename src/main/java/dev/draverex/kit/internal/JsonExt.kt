/*
 * Converts a string-keyed map into a JSONObject, recursing into nested maps and into iterables one
 * level deep, and writes any other value type as its toString.
 */
package dev.draverex.kit.internal

import org.json.JSONArray
import org.json.JSONObject

internal fun Map<String, Any?>.toJsonObject(): JSONObject {
    val o = JSONObject()
    for ((k, v) in this) {
        when (v) {
            // A null value drops the key entirely, unlike null list items, which become
            // JSONObject.NULL.
            null -> { /* skip */ }
            is Map<*, *> ->
                @Suppress("UNCHECKED_CAST")
                o.put(k, (v as Map<String, Any?>).toJsonObject())
            is Iterable<*> -> {
                val a = JSONArray()
                // An iterable nested inside a list is not expanded and falls through to toString.
                for (item in v) {
                    when (item) {
                        null -> a.put(JSONObject.NULL)
                        is Map<*, *> -> @Suppress("UNCHECKED_CAST") a.put((item as Map<String, Any?>).toJsonObject())
                        is Number -> a.put(item)
                        is Boolean -> a.put(item)
                        is String -> a.put(item)
                        else -> a.put(item.toString())
                    }
                }
                o.put(k, a)
            }
            is Number -> o.put(k, v)
            is Boolean -> o.put(k, v)
            is String -> o.put(k, v)
            else -> o.put(k, v.toString())
        }
    }
    return o
}
