package ca.evletia.roadtripradar.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.*
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.cos
import kotlin.math.hypot
import kotlinx.serialization.json.*

/**
 * Stand-in for the outside servers (radar frame list, weather, place search and reverse lookup, Liberty
 * style), answering from stubs/server/data. [start] points the app's `endpointUrl` here.
 */
object StubServer {
    /** Path prefixes answered with HTTP 500, so tests can drive the app's error paths. */
    val failPaths: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Request URIs in arrival order. */
    val requests: MutableList<String> = CopyOnWriteArrayList()

    private var server: HttpServer? = null
    private fun data(name: String) = File("stubs/server/data", name).readText()

    private class Place(val json: JsonObject, val words: Set<String>) { val lat = json.num("lat"); val lon = json.num("lon") }

    private val places by lazy {
        val root = Json.parseToJsonElement(data("places.json")).jsonObject
        // Words for OSM types that a category query names otherwise ("convenience" → "store").
        val typeWords = root.getValue("typeWords").jsonObject
        root.getValue("places").jsonArray.mapIndexed { i, e ->
            fun s(key: String) = e.jsonObject.getValue(key).jsonPrimitive.content
            val name = "${s("name")}, ${s("addr")}"
            val json = JsonObject(e.jsonObject + mapOf("place_id" to JsonPrimitive(1000 + i), "display_name" to JsonPrimitive(name)))
            Place(json, words("$name ${s("type")} ${typeWords[s("type")] ?: ""}").toSet())
        }
    }

    /** Starts the server (once) on [port], 0 picking a free one, and points the app at it. */
    @Synchronized
    fun start(port: Int = 0): Int {
        val running = server ?: HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).also {
            it.createContext("/") { ex -> try { respond(ex) } finally { ex.close() } }
            it.start()
            server = it
        }
        System.setProperty("roadtripradar.endpoint", "http://127.0.0.1:${running.address.port}")
        return running.address.port
    }

    /** Stops the server and forgets the failure switches and the request log. */
    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
        System.clearProperty("roadtripradar.endpoint")
        failPaths.clear()
        requests.clear()
    }

    private fun respond(ex: HttpExchange) {
        val path = ex.requestURI.path
        requests += ex.requestURI.toString()
        val q = ex.requestURI.rawQuery.orEmpty().split('&').associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8)
        }
        val (status, body) = try {
            when {
                failPaths.any { path.startsWith(it) } -> 500 to "{}"
                path == "/public/weather-maps.json" -> 200 to frames(ex.localAddress.port)
                path == "/v1/forecast" -> 200 to forecast(q)
                path == "/search" -> 200 to search(q)
                path == "/reverse" -> 200 to reverse(q)
                path == "/styles/liberty" -> 200 to data("liberty.json")
                else -> 404 to "{}"
            }
        } catch (e: Exception) { // a missing or bad parameter
            400 to "{}"
        }
        val bytes = body.toByteArray()
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    /** Radar frames every 10 minutes over the last two hours, aligned to 600 s like the real list. */
    private fun frames(port: Int): String {
        val now = System.currentTimeMillis() / 1000
        val past = (12 downTo 0).joinToString(",") { val t = now / 600 * 600 - it * 600; """{"time":$t,"path":"/v2/radar/$t"}""" }
        return """{"version":"2.0","generated":$now,"host":"http://127.0.0.1:$port","radar":{"past":[$past],"nowcast":[]}}"""
    }

    /** The reading nearest the asked point, with the asked `current` fields. */
    private fun forecast(q: Map<String, String>): String {
        val (lat, lon) = listOf("latitude", "longitude").map { q.getValue(it).toDouble() }
        val r = Json.parseToJsonElement(data("readings.json")).jsonArray.map { it.jsonObject }
            .minBy { km(lat, lon, it.num("lat"), it.num("lon")) }
        val time = Instant.ofEpochSecond(System.currentTimeMillis() / 1000 / 900 * 900).toString().take(16)
        val current = q.getValue("current").split(',').mapNotNull { f -> r[f]?.let { ""","$f":$it""" } }.joinToString("")
        return """{"latitude":$lat,"longitude":$lon,"current":{"time":"$time"$current}}"""
    }

    /** Places holding every word of `q`, inside `viewbox` (W,N,E,S) when `bounded=1`. */
    private fun search(q: Map<String, String>): String {
        val wanted = words(q.getValue("q"))
        val box = q["viewbox"]?.split(',')?.map { it.toDouble() }?.takeIf { q["bounded"] == "1" }
        val hits = places.filter { p ->
            wanted.isNotEmpty() && p.words.containsAll(wanted) && (box == null || p.lon in box[0]..box[2] && p.lat in box[3]..box[1])
        }
        return JsonArray(hits.take(q["limit"]?.toInt() ?: 10).map { it.json }).toString()
    }

    /** The nearest place within 50 km. */
    private fun reverse(q: Map<String, String>): String {
        val (lat, lon) = listOf("lat", "lon").map { q.getValue(it).toDouble() }
        val p = places.minBy { km(lat, lon, it.lat, it.lon) }
        return if (km(lat, lon, p.lat, p.lon) > 50) """{"error":"Unable to geocode"}""" else p.json.toString()
    }

    private fun words(text: String) = text.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }
    private fun JsonObject.num(key: String) = getValue(key).jsonPrimitive.double

    /** Flat-earth distance, close enough at these ranges. */
    private fun km(lat1: Double, lon1: Double, lat2: Double, lon2: Double) =
        111.2 * hypot(lat2 - lat1, (lon2 - lon1) * cos(Math.toRadians(lat1)))
}

/** Runs the stub server on the port given as the first argument (default 8080) until killed. */
fun main(args: Array<String>) {
    println("Stub server on http://127.0.0.1:${StubServer.start(args.firstOrNull()?.toInt() ?: 8080)}")
    Thread.currentThread().join()
}
