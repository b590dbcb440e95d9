// Replacement for the presence server that the app posts to, which can't be had here. It takes the
// three POSTs of w9.ApiService (location, locality, place; user_id and display_name in the query),
// keeps for each user the latest of each with the display name that came with it, and answers a
// GET with all that it holds, as JSON. Alone: mvn -q compile exec:java -Dexec.mainClass=server.PresenceServerKt
package server

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

class PresenceServer(port: Int = 0) {
    private val users = JsonObject()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val url get() = "http://localhost:${http.address.port}/"

    init {
        http.createContext("/") { exchange -> exchange.use { handle(it) } }
        http.start()
    }

    private fun handle(exchange: HttpExchange) {
        if (exchange.requestMethod == "GET") return answer(exchange, 200, state().toString())
        val kind = exchange.requestURI.path.trim('/')
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to
                URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
        }
        val userId = query["user_id"]
        if (exchange.requestMethod != "POST" || kind !in KINDS || userId == null) {
            return answer(exchange, 404, "")
        }
        val body = JsonParser.parseString(exchange.requestBody.reader().readText())
        synchronized(users) {
            val user = users.getAsJsonObject(userId) ?: JsonObject().also { users.add(userId, it) }
            user.addProperty("display_name", query["display_name"])
            user.add(kind, body)
        }
        answer(exchange, 200, "")
    }

    private fun answer(exchange: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** For each user id: display_name and the latest location, locality and place received. */
    fun state(): JsonObject = synchronized(users) { users.deepCopy() }

    fun stop() = http.stop(0)

    companion object {
        val KINDS = setOf("location", "locality", "place")
    }
}

fun main(args: Array<String>) {
    val server = PresenceServer(args.firstOrNull()?.toInt() ?: 8080)
    println("Presence server replacement at ${server.url}; GET it for what it holds")
}
