/*
 * Stand-in for the DraveRex ingest service, not the real one: listens on 127.0.0.1, takes
 * POST /ingest/feedback with "Authorization: Bearer <apiKey>" and a JSON item, keeps each item in
 * memory numbered from 1, prints it on one line and answers 201 with {"id": n}. Anything else gets
 * 404. Arguments: <port> <apiKey>.
 */
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONException
import org.json.JSONObject
import java.net.InetSocketAddress

private val items = mutableListOf<JSONObject>()

fun main(args: Array<String>) {
    val (port, apiKey) = args
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", port.toInt()), 0)
    server.createContext("/") { ex -> ex.use { handle(it, apiKey) } }
    server.start()
    println("Ingest stand-in listening on http://127.0.0.1:$port")
}

private fun handle(ex: HttpExchange, apiKey: String) {
    if (ex.requestMethod != "POST" || ex.requestURI.path != "/ingest/feedback") {
        return reply(ex, 404, errorBody("not found"))
    }
    if (ex.requestHeaders.getFirst("Authorization") != "Bearer $apiKey") {
        return reply(ex, 401, errorBody("invalid API key"))
    }
    val item = try {
        JSONObject(ex.requestBody.readBytes().decodeToString())
    } catch (e: JSONException) {
        return reply(ex, 400, errorBody("body is not a JSON object: ${e.message}"))
    }
    if (item.optString("type") !in setOf("feedback", "feature", "support")) {
        return reply(ex, 400, errorBody("type must be feedback, feature or support"))
    }
    if (item.optString("message").isBlank()) {
        return reply(ex, 400, errorBody("message must not be blank"))
    }
    val id = synchronized(items) { items.add(item); items.size }
    println("#$id $item")
    reply(ex, 201, JSONObject().put("id", id))
}

private fun errorBody(reason: String): JSONObject = JSONObject().put("error", reason)

private fun reply(ex: HttpExchange, status: Int, body: JSONObject) {
    val bytes = body.toString().toByteArray()
    ex.responseHeaders.set("Content-Type", "application/json")
    ex.sendResponseHeaders(status, bytes.size.toLong())
    ex.responseBody.write(bytes)
}
