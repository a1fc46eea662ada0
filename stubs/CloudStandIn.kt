// Stand-in for the virus cloud behind VirusCloud.API_URL: a small HTTP server on loopback that
// answers POST {"action":"list"} with {"code":0,"data":[...]} read from a data file (by default
// stubs/virus-cloud.json) and any other request with a non-zero code. start() points the app at it
// through the system property virus.cloud.url.
package stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

object CloudStandIn {
    /** When set, every request is answered with {"code":1}, as a server in trouble would. */
    @Volatile var failing = false
    private var server: HttpServer? = null

    fun start(dataFile: File = File("stubs/virus-cloud.json")) {
        stop()
        failing = false
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        http.createContext("/") { exchange ->
            val request = try {
                JsonParser.parseString(exchange.requestBody.bufferedReader().readText()).asJsonObject
            } catch (_: Exception) { JsonObject() }
            val reply = JsonObject()
            if (!failing && exchange.requestMethod == "POST" && request["action"]?.asString == "list") {
                reply.addProperty("code", 0)
                reply.add("data", JsonParser.parseString(dataFile.readText()))
            } else {
                reply.addProperty("code", 1)
                reply.addProperty("msg", if (failing) "server error" else "unknown action")
            }
            val body = reply.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        http.start()
        server = http
        System.setProperty("virus.cloud.url", "http://127.0.0.1:${http.address.port}/cloud/api.php")
    }

    fun stop() {
        server?.stop(0)
        server = null
        System.clearProperty("virus.cloud.url")
    }
}
