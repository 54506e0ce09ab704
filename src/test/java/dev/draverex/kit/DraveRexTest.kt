/*
 * Submits through DraveRex as a host app does, with MockWebServer standing in for the ingest
 * service, and checks what arrives and what is thrown.
 */
package dev.draverex.kit

import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

/**
 * Each test starts from a reset DraveRex and a fresh MockWebServer, because DraveRex keeps its key
 * and base URL as shared state across calls.
 */
class DraveRexTest {

    private val server = MockWebServer()

    @BeforeTest
    fun setUp() {
        server.start()
        // Resetting before configuring clears any key left by an earlier test, so the unconfigured
        // cases really start without one.
        DraveRex.resetForTests()
        // The spaces around the URL mean requests only reach the server if DraveRex trims the base
        // URL.
        DraveRex.defaultApiBaseUrl = " ${server.url("/")} "
    }

    @AfterTest
    fun tearDown() {
        server.shutdown()
        DraveRex.resetForTests()
    }

    @Test
    fun submitSendsOnePostWithKeyAndBody() = runBlocking {
        server.enqueue(MockResponse().setResponseCode(201))
        DraveRex.configure("key-1")
        // The expected body below traces how values are sent: the email is trimmed, the null map
        // entry "gone" is dropped, a null inside a list stays as JSON null, and the nested list
        // [1, 2] arrives as the string "[1, 2]".
        DraveRex.submit(
            type = FeedbackType.SUPPORT,
            message = "It crashes",
            email = "  user@example.com ",
            rating = 4,
            metadata = mapOf(
                "nested" to mapOf("a" to 1, "gone" to null),
                "list" to listOf("x", null, listOf(1, 2)),
            ),
        )
        assertEquals(1, server.requestCount)
        val req = server.takeRequest()
        assertEquals("POST", req.method)
        assertEquals("/ingest/feedback", req.path)
        assertEquals("Bearer key-1", req.getHeader("Authorization"))
        assertEquals("DraveRexKit-Android/0.1", req.getHeader("User-Agent"))
        val body = JSONObject(req.body.readUtf8())
        val expected = JSONObject(
            """{"type":"support","message":"It crashes","email":"user@example.com","rating":4,
              "metadata":{"nested":{"a":1},"list":["x",null,"[1, 2]"]}}"""
        )
        // similar ignores key order; the actual body is the failure message.
        assertTrue(expected.similar(body), body.toString())
    }

    @Test
    fun optionalFieldsAreLeftOut() = runBlocking {
        server.enqueue(MockResponse().setResponseCode(201))
        DraveRex.configure("key-1")
        // A blank email, an empty metadata map and no rating all leave their keys out of the body.
        DraveRex.submit(FeedbackType.FEEDBACK, "Nice", email = "  ", metadata = emptyMap())
        val body = JSONObject(server.takeRequest().body.readUtf8())
        assertTrue(JSONObject("""{"type":"feedback","message":"Nice"}""").similar(body), body.toString())
    }

    @Test
    fun supportNeedsAnEmailBeforeAnyKeyCheck() = runBlocking {
        // The unconfigured pass shows validation runs before the key check, since Validation is
        // thrown where NotConfigured could otherwise be.
        for (configured in listOf(false, true)) {
            if (configured) DraveRex.configure("key-1")
            for (email in listOf(null, "user.example.com")) {
                assertFailsWith<DraveRexError.Validation> {
                    DraveRex.submit(FeedbackType.SUPPORT, "Help", email = email)
                }
            }
        }
        assertEquals(0, server.requestCount)
    }

    @Test
    fun submitBeforeConfigureThrowsNotConfigured() = runBlocking {
        assertFailsWith<DraveRexError.NotConfigured> { DraveRex.submit(message = "Hi") }
        assertEquals(0, server.requestCount)
    }

    @Test
    fun serverErrorsCarryStatusAndBody() = runBlocking {
        // Responses are served in queue order, so the first submit gets 401 and the second gets
        // 500.
        server.enqueue(MockResponse().setResponseCode(401).setBody("bad key"))
        server.enqueue(MockResponse().setResponseCode(500))
        DraveRex.configure("key-1")
        val denied = assertFailsWith<DraveRexError.Server> { DraveRex.submit(message = "Hi") }
        // Server errors compare by status and body.
        assertEquals(DraveRexError.Server(401, "bad key"), denied)
        val failed = assertFailsWith<DraveRexError.Server> { DraveRex.submit(message = "Hi") }
        // An empty response body is reported as "unknown".
        assertEquals("DraveRex server error 500: unknown", failed.message)
    }
}
