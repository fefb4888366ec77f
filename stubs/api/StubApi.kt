// Stub API: a working stand-in for the app's backend, which can't be had here, in memory (README).
// The bearer token names the user, who sees only their own trips and the offers on them.
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class StubApi(port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val trips = mutableListOf<JSONObject>()
    private val offers = mutableListOf<JSONObject>()
    private val owners = mutableMapOf<Int, String>()
    val url get() = "http://localhost:${server.address.port}"

    init {
        server.createContext("/") { ex ->
            val user = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            val body = ex.requestBody.readBytes().decodeToString()
            val (code, out) = call(ex.requestMethod, ex.requestURI.path, user, body)
            val bytes = out?.toString()?.toByteArray() ?: ByteArray(0)
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    @Synchronized
    fun trip(id: Int) = trips.first { it.getInt("id") == id }

    /** Answers one request: the status and the JSON to send, if any. */
    @Synchronized
    fun call(method: String, path: String, user: String?, body: String): Pair<Int, Any?> {
        if (user.isNullOrBlank()) return 401 to null
        val p = path.trim('/').split('/')
        return try {
            val b = JSONObject(body.ifBlank { "{}" })
            when {
                method == "POST" && path == "/api/trips" -> 201 to addTrip(user, b)
                method == "GET" && path == "/api/vendor/trips" ->
                    200 to JSONArray(trips.filter { owners[it.getInt("id")] == user }.map(::tripView))
                method == "GET" && path == "/api/vendor/offers" ->
                    200 to JSONArray(offers.filter { owners[it.getInt("trip_id")] == user }.map(::offerView))
                method == "POST" && p.size == 4 && p[1] == "trips" -> tripAction(user, p[2].toInt(), p[3], b)
                method == "PATCH" && p.size == 3 && p[1] == "offers" -> respond(user, p[2].toInt(), b.getString("action"))
                else -> 404 to null
            }
        } catch (e: JSONException) {
            400 to null
        } catch (e: DateTimeParseException) {
            400 to null
        }
    }

    private fun addTrip(user: String, b: JSONObject): JSONObject {
        val departure = OffsetDateTime.parse(b.getString("departure")).withOffsetSameInstant(ZoneOffset.UTC)
        val t = JSONObject().put("id", trips.size + 1)
            .put("origin", b.getString("origin")).put("destination", b.getString("destination"))
            .put("departure", departure.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'")))
            .put("vehicle", b.getString("vehicle")).put("price_per_seat", b.getInt("price_per_seat"))
            .put("seats_total", b.getInt("seats")).put("max_detour_km", b.getInt("max_detour_km"))
            .put("status", "scheduled")
        for (k in listOf("duration_min", "origin_lat", "origin_lng", "dest_lat", "dest_lng")) t.putOpt(k, b.opt(k))
        trips.add(t)
        owners[t.getInt("id")] = user
        return tripView(t)
    }

    private fun tripAction(user: String, id: Int, action: String, b: JSONObject): Pair<Int, Any?> {
        val t = trips.firstOrNull { it.getInt("id") == id } ?: return 404 to null
        if (action == "offers") {
            val o = JSONObject().put("id", offers.size + 1).put("trip_id", id).put("status", "pending")
                .put("passenger_name", b.getString("passenger_name")).put("seats", b.getInt("seats"))
                .put("price", b.getInt("price")).putOpt("pickup_label", b.opt("pickup_label"))
            offers.add(o)
            return 201 to offerView(o)
        }
        if (owners[id] != user) return 404 to null
        return when (action) {
            "status" -> 200 to tripView(t.put("status", b.getString("status")))
            "location" -> {
                t.put("location", JSONObject().put("lat", b.getDouble("lat")).put("lng", b.getDouble("lng")))
                204 to null
            }
            else -> 404 to null
        }
    }

    /** Accepting books the seats, and is refused (409) when fewer are left or when already answered. */
    private fun respond(user: String, id: Int, action: String): Pair<Int, Any?> {
        val o = offers.firstOrNull { it.getInt("id") == id && owners[it.getInt("trip_id")] == user } ?: return 404 to null
        if (action != "accept" && action != "reject") return 400 to null
        if (o.getString("status") != "pending") return 409 to null
        if (action == "accept" && seatsLeft(o.getInt("trip_id")) < o.getInt("seats")) return 409 to null
        o.put("status", if (action == "accept") "accepted" else "rejected")
        return 200 to offerView(o)
    }

    private fun accepted(tripId: Int) = offers.filter { it.getInt("trip_id") == tripId && it.getString("status") == "accepted" }

    private fun seatsLeft(tripId: Int) = trip(tripId).getInt("seats_total") - accepted(tripId).sumOf { it.getInt("seats") }

    private fun tripView(t: JSONObject): JSONObject {
        val id = t.getInt("id")
        return JSONObject(t.toString()).put("seats_available", seatsLeft(id)).put("bookings", accepted(id).size)
            .put("pending_offers", offers.count { it.getInt("trip_id") == id && it.getString("status") == "pending" })
    }

    private fun offerView(o: JSONObject): JSONObject {
        val t = trip(o.getInt("trip_id"))
        val v = JSONObject(o.toString())
        for (k in listOf("origin", "destination", "departure", "price_per_seat")) v.put(k, t.get(k))
        return v
    }
}

/** Starts the stub API on the port given (8080 by default) and serves until stopped. */
fun main(args: Array<String>) {
    println("Stub API at " + StubApi(args.firstOrNull()?.toInt() ?: 8080).url)
}
