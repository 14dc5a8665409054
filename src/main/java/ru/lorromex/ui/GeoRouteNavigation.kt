/*
 * Fetches a navigation key from the backend through the supplied call, picks a target coordinate
 * and opens a navigation activity in this app's package with the latitude, longitude and key as
 * extras. busyState stays true for the whole run and is reset in finally. Any failure is shown
 * through infoState, while cancellation is passed on.
 */
package ru.lorromex.ui

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun geoRouteNavigation(
    call: suspend (String, JSONObject?) -> JSONObject,
    destination: String,
    context: Context,
    busyState: MutableState<Boolean>,
    pointsState: MutableState<JSONObject?>,
    infoState: MutableState<String>,
) {
    busyState.value = true
    try {
        // The key is fetched first, so if it fails no geocoding request is made.
        val key = call("geo/navigation-key", null).getString("key")
        // Точка «b» уже построенного маршрута, иначе первый результат геокодирования адреса
        val target = pointsState.value?.getJSONObject("b")
            ?: call("geo/geocode?q=" + URLEncoder.encode(destination, "UTF-8"), null)
                .getJSONArray("items").getJSONObject(0)
        context.startActivity(
            Intent().setClassName(context.packageName, "ru.lorromex.navigation.DgisNavigationActivity")
                .putExtra("latitude", target.getDouble("latitude"))
                .putExtra("longitude", target.getDouble("longitude"))
                .putExtra("sdk_key", key)
        )
    } catch (error: CancellationException) {
        // Rethrown so the coroutine is still cancelled rather than reporting an error message;
        // this catch must come before the general Exception one.
        throw error
    } catch (error: Exception) {
        infoState.value = error.message ?: "Не удалось включить навигацию"
    } finally {
        busyState.value = false
    }
}
