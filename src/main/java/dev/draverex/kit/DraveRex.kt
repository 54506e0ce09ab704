/*
 * Stores a submission key and target base URL process-wide, then checks each submission and passes
 * it to DraveRexClient. configure must run before submit, which reads the key and current base URL
 * at call time and otherwise throws NotConfigured. Support requests are checked for an email
 * before the key is checked.
 */
package dev.draverex.kit

import dev.draverex.kit.internal.DraveRexClient
import java.util.concurrent.atomic.AtomicReference

/**
 * Entry point for DraveRex submissions.
 *
 * ```kotlin
 * DraveRex.configure(apiKey = "fj_live_…")
 * DraveRex.submit(
 *     type = FeedbackType.FEATURE,
 *     message = "Dark mode please",
 *     email = "user@example.com",
 *     rating = 5,
 *     metadata = mapOf("userId" to "123"),
 * )
 * ```
 */
object DraveRex {

    /**
     * Stays null until configure runs, and the atomic reference lets configure and submit run on
     * different threads.
     */
    private val apiKeyRef = AtomicReference<String?>(null)

    /**
     * Base URL that submissions are sent to.
     */
    @Volatile
    var defaultApiBaseUrl: String = "https://api.sample-service.example"

    /**
     * Stores the API key used for all later submissions.
     *
     * @param apiKey API key sent with every submission.
     */
    fun configure(apiKey: String) {
        apiKeyRef.set(apiKey)
    }

    /**
     * Submit feedback. Suspends; throws [DraveRexError] on failure.
     */
    suspend fun submit(
        type: FeedbackType = FeedbackType.FEEDBACK,
        message: String,
        email: String? = null,
        rating: Int? = null,
        metadata: Map<String, Any>? = null,
    ) {
        // Support requests need an email address to reply to.
        if (type == FeedbackType.SUPPORT) {
            val trimmedEmail = email?.trim().orEmpty()
            // A null or blank email trims to empty and fails, but any text with an '@' passes, so
            // " a@ " is accepted.
            if (!trimmedEmail.contains('@')) {
                throw DraveRexError.Validation("Support requests require a valid email address.")
            }
        }

        // Validation runs first, so an unconfigured SUPPORT call with no email throws Validation,
        // not NotConfigured.
        val key = apiKeyRef.get() ?: throw DraveRexError.NotConfigured

        // Blank or whitespace-only emails are sent as null.
        val normalizedEmail = email?.trim()?.takeIf { it.isNotEmpty() }

        DraveRexClient.submit(
            apiKey = key,
            baseUrl = defaultApiBaseUrl,
            type = type,
            message = message,
            email = normalizedEmail,
            rating = rating,
            metadata = metadata,
        )
    }

    /** Internal hook for unit tests so they can reset between runs. */
    internal fun resetForTests() {
        apiKeyRef.set(null)
        defaultApiBaseUrl = "https://api.sample-service.example"
    }

    internal fun currentConfig(): Pair<String, String>? {
        // Returns null while no key is set, so tests can tell unconfigured from configured.
        val k = apiKeyRef.get() ?: return null
        return k to defaultApiBaseUrl
    }
}
