/*
 * Geocodes both endpoints through locate, asks geo/route for the path between them, and writes the
 * endpoints, route lines and a distance and duration summary into Compose state, or an error
 * message into info on failure.
 */
package ru.lorromex.ui

import androidx.compose.runtime.MutableState
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlin.math.ceil
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun geoRouteLoad(
    originPoint: JSONObject?,
    origin: String,
    destination: String,
    call: suspend (String, JSONObject?) -> JSONObject,
    busy: MutableState<Boolean>,
    points: MutableState<JSONObject?>,
    routeLines: MutableState<JSONArray>,
    info: MutableState<String>,
) {
    busy.value = true
    try {
        // A supplied originPoint skips geocoding the origin text.
        val start = originPoint ?: locate(call, origin)
        val end = locate(call, destination)
        val response = call("geo/route", JSONObject().put("origin", pointOf(start)).put("destination", pointOf(end)))
        points.value = JSONObject().put("a", start).put("b", end)
        routeLines.value = response.optJSONArray("lines") ?: JSONArray()
        // For distance_m 12345 and duration_s 1501 this shows 12.3 km and 26 minutes; minutes are
        // rounded up, and the decimal separator follows the default locale.
        info.value = String.format(
            "%.1f км · ≈ %d мин",
            response.optDouble("distance_m") / 1000,
            ceil(response.optDouble("duration_s") / 60).toInt()
        )
    } catch (cancellation: CancellationException) {
        // Rethrown so that a cancelled coroutine is not shown as a routing error.
        throw cancellation
    } catch (exception: Exception) {
        info.value = exception.message ?: "Не удалось построить маршрут"
    } finally {
        // Runs on every exit, including cancellation, so busy is always reset.
        busy.value = false
    }
}

// Geocodes the query and returns the first match, failing when nothing is found.
private suspend fun locate(call: suspend (String, JSONObject?) -> JSONObject, query: String): JSONObject {
    val res = call("geo/geocode?q=" + URLEncoder.encode(query, "UTF-8"), null)
    val items = res.getJSONArray("items")
    // An empty result throws IllegalStateException, which geoRouteLoad turns into the info
    // message.
    check(items.length() > 0) { "Не удалось определить адрес: $query" }
    return items.getJSONObject(0)
}

/**
 * Copies only latitude and longitude; getDouble throws if either is missing.
 */
private fun pointOf(place: JSONObject): JSONObject {
    return JSONObject().put("latitude", place.getDouble("latitude")).put("longitude", place.getDouble("longitude"))
}
