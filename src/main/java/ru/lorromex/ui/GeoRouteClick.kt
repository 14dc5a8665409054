/*
 * Holds a coroutine scope, the route endpoints, a request function and four Compose state holders
 * so they can be passed around as one no-argument function object.
 */
package ru.lorromex.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject

class GeoRouteClick(
    val scope: CoroutineScope,

    val originPoint: JSONObject?,

    val origin: String,

    val destination: String,

    val call: suspend (String, JSONObject?) -> JSONObject,

    val busy: MutableState<Boolean>,

    val points: MutableState<JSONObject?>,

    val routeLines: MutableState<JSONArray>,

    val info: MutableState<String>,
) : () -> Unit {

    override fun invoke() {
        // Arguments go by position in declaration order; origin and destination are both String,
        // so swapping them would still compile but mix up the endpoints.
        launchGeoRouteLoad(scope, originPoint, origin, destination, call, busy, points, routeLines, info)
    }
}
