/*
 * Picks the row's text from the route state: busy is checked first, so a new load hides an earlier
 * result, and with neither state the prompt is shown.
 */
package ru.lorromex.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

@Composable
internal fun RowScope.geoRouteLabel(busy: MutableState<Boolean>, points: MutableState<JSONObject?>) {
    Text(
        when {
            busy.value -> "Строим маршрут…"
            (points.value != null) -> "Маршрут рассчитан"
            else -> "Рассчитать маршрут · 2ГИС"
        }
    )
}
