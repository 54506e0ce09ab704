/*
 * Lists the kinds of feedback, each pairing the wire value held in apiValue with a readable label
 * from displayName.
 */
package dev.draverex.kit

/**
 * What kind of input you're collecting.
 *
 * - [FEEDBACK]   General feedback
 * - [FEATURE]    Feature request
 * - [SUPPORT]    Support request — requires the user's email
 */
enum class FeedbackType(internal val apiValue: String) {
    FEEDBACK("feedback"),
    FEATURE("feature"),
    SUPPORT("support");

    val displayName: String
        get() = when (this) {
            FEEDBACK -> "Feedback"
            FEATURE -> "Feature request"
            SUPPORT -> "Support"
        }

    companion object {
        /** Java-friendly alias for [FEATURE]. */
        @JvmStatic
        fun featureRequest(): FeedbackType = FEATURE
    }
}
