/*
 * Removes duplicate feedback types by API value, keeping the first of each in input order.
 */
package dev.draverex.kit.internal

import dev.draverex.kit.FeedbackType

/** Unique [FeedbackType]s; default `[FEEDBACK]` when none given. */
internal fun normalizeAllowedTypes(types: List<FeedbackType>): List<FeedbackType> {
    val seen = LinkedHashSet<String>()
    val out = ArrayList<FeedbackType>()
    // Duplicates are detected by apiValue, not by object identity.
    for (t in types) if (seen.add(t.apiValue)) out.add(t)
    return out.ifEmpty { listOf(FeedbackType.FEEDBACK) }
}
