/*
 * Sends one feedback item as a JSON POST and turns any non-2xx reply into DraveRexError.Server. The
 * work runs on the IO dispatcher, so callers may suspend from the main thread. The shared OkHttp
 * client follows redirects. Metadata goes through toJsonObject.
 */
package dev.draverex.kit.internal

import dev.draverex.kit.DraveRexError
import dev.draverex.kit.FeedbackType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal object DraveRexClient {

    private val client = OkHttpClient.Builder()
        .followRedirects(true)
        .build()

    private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()

    suspend fun submit(
        apiKey: String,
        baseUrl: String,
        type: FeedbackType,
        message: String,
        email: String?,
        rating: Int?,
        metadata: Map<String, Any?>?,
    ) = withContext(Dispatchers.IO) {
        // White space, then trailing slashes, are removed so the path gets exactly one separator,
        // e.g. " base/ " becomes "base/ingest/feedback".
        val root = baseUrl.trim().trimEnd('/')
        val url = "$root/ingest/feedback"
        val json = JSONObject().apply {
            put("type", type.apiValue)
            put("message", message)
            // A null email or rating, and null or empty metadata, are left out of the body
            // entirely rather than sent as JSON null.
            if (email != null) put("email", email)
            if (rating != null) put("rating", rating)
            if (!metadata.isNullOrEmpty()) put("metadata", metadata.toJsonObject())
        }
        val body = json.toString().toRequestBody(JSON_MEDIA)
        val req = Request.Builder()
            .url(url)
            .post(body)
            .header("Content-Type", "application/json")
            .header("Authorization", "Bearer $apiKey")
            .header("User-Agent", "DraveRexKit-Android/0.1")
            .build()
        // The body is read before the status check so the thrown error can carry the server's
        // text (an empty body passes on as null), and use closes the response on both paths.
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.bytes()?.decodeToString()?.takeIf { it.isNotEmpty() }
            if (!resp.isSuccessful) {
                throw DraveRexError.Server(resp.code, text)
            }
        }
        Unit
    }
}
