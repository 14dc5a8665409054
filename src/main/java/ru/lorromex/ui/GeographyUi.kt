/*
 * The map parts of a tow request. GeoMapSection builds the route between the request's origin and
 * destination through geoRouteLoad, shows it on the map page, and opens the navigator through
 * geoRouteNavigation. GeographyMarkPresence shows where the tow truck last reported itself and puts
 * that position on the map page as one mark. Both reach the backend only through the call they are
 * given (for the customer app, CustomerState.geo). The map is a WebView with the local page
 * assets/gis_map.html, to which GisMapWebViewClient hands the points (render) and the route lines
 * (paintRoute) once it has loaded.
 */
package ru.lorromex.ui

import android.webkit.WebView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Navigation
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import ru.lorromex.client.CustomerGlassOutlinedButton

/**
 * Route and navigation for a tow request. originPoint is the request's known origin point
 * (latitude and longitude), or null to geocode the origin text; call is the backend call, e.g.
 * `vm::geo`. The state starts over when origin or destination change.
 */
@Composable
fun GeoMapSection(
    origin: String,
    destination: String,
    originPoint: JSONObject?,
    call: suspend (String, JSONObject?) -> JSONObject,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val busy = remember(origin, destination) { mutableStateOf(false) }
    val points = remember(origin, destination) { mutableStateOf<JSONObject?>(null) }
    val routeLines = remember(origin, destination) { mutableStateOf(JSONArray()) }
    val info = remember(origin, destination) { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("$origin → $destination", style = MaterialTheme.typography.bodyMedium)
        RaisedButton(
            onClick = GeoRouteClick(scope, originPoint, origin, destination, call, busy, points, routeLines, info),
            enabled = !busy.value,
            modifier = Modifier.fillMaxWidth(),
        ) { geoRouteLabel(busy, points) }
        if (info.value.isNotEmpty()) Text(info.value, style = MaterialTheme.typography.bodySmall)
        points.value?.let { GisMap(it, routeLines.value) }
        CustomerGlassOutlinedButton(
            onClick = { scope.launch { geoRouteNavigation(call, destination, context, busy, points, info) } },
            enabled = !busy.value,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Icon(Icons.Outlined.Navigation, null, Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            Text("Навигатор 2ГИС")
        }
    }
}

/** Starts building the route; the button that calls it is disabled while busy. */
internal fun launchGeoRouteLoad(
    scope: CoroutineScope,
    originPoint: JSONObject?,
    origin: String,
    destination: String,
    call: suspend (String, JSONObject?) -> JSONObject,
    busy: MutableState<Boolean>,
    points: MutableState<JSONObject?>,
    routeLines: MutableState<JSONArray>,
    info: MutableState<String>,
) {
    scope.launch { geoRouteLoad(originPoint, origin, destination, call, busy, points, routeLines, info) }
}

/**
 * The tow truck's last reported position: tracking is the request's "tracking" (name, latitude,
 * longitude, fresh, captured_at). The button marks it on the map; onResult gets the marked point,
 * onError a message when the position has no coordinates.
 */
@Composable
fun GeographyMarkPresence(
    tracking: JSONObject,
    onResult: (JSONObject) -> Unit,
    onError: (String) -> Unit,
) {
    val busy = remember { mutableStateOf(false) }
    val points = remember { mutableStateOf<JSONObject?>(null) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            "Эвакуатор" + tracking.optString("name").let { if (it.isEmpty()) "" else " · $it" } +
                if (tracking.optBoolean("fresh")) " · на связи" else " · нет свежих данных",
            style = MaterialTheme.typography.bodyMedium,
        )
        if (tracking.optString("captured_at").isNotEmpty()) Text(
            "Последняя отметка: " + tracking.optString("captured_at").take(16).replace('T', ' '),
            style = MaterialTheme.typography.bodySmall,
        )
        RaisedButton(
            onClick = MarkPresenceClick(tracking, onResult, onError, busy, points),
            enabled = !busy.value,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Icon(Icons.Outlined.LocationOn, null, Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            Text(if (points.value == null) "Показать на карте" else "Обновить отметку")
        }
        points.value?.let { GisMap(it, JSONArray()) }
    }
}

/** Marks the truck's current position; a position without coordinates goes to onError. */
internal fun markPresence(
    tracking: JSONObject,
    onResult: (JSONObject) -> Unit,
    onError: (String) -> Unit,
    busy: MutableState<Boolean>,
    points: MutableState<JSONObject?>,
) {
    busy.value = true
    try {
        val mark = JSONObject()
            .put("latitude", tracking.getDouble("latitude"))
            .put("longitude", tracking.getDouble("longitude"))
            .put("name", tracking.optString("name", "Эвакуатор"))
        points.value = JSONObject().put("truck", mark)
        onResult(mark)
    } catch (error: JSONException) {
        onError("Эвакуатор ещё не передал координаты")
    } finally {
        busy.value = false
    }
}

// The page is loaded again whenever the points or lines change, and GisMapWebViewClient paints
// them once it has loaded.
@Composable
private fun GisMap(points: JSONObject, lines: JSONArray) {
    AndroidView(
        factory = { context -> WebView(context).apply { settings.javaScriptEnabled = true } },
        update = { view ->
            view.webViewClient = GisMapWebViewClient(points.toString(), lines)
            view.loadUrl("file:///android_asset/gis_map.html")
        },
        modifier = Modifier.fillMaxWidth().height(220.dp).clip(RoundedCornerShape(14.dp)),
    )
}
