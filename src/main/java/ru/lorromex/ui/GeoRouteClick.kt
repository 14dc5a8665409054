/*
 * Holds a coroutine scope, the route endpoints, a request function and four Compose state holders
 * so they can be passed around as one no-argument function object.
 */
package ru.lorromex.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject

class GeographyUiLambda4(
    val `$scope`: CoroutineScope,

    val `$json`: JSONObject?,

    val `$origin`: String,

    val `$destination`: String,

    val `$call`: suspend (String, JSONObject?) -> JSONObject,

    val `$busy$delegate`: MutableState<Boolean>,

    val `$points$delegate`: MutableState<JSONObject?>,

    val `$routeLines$delegate`: MutableState<JSONArray>,

    val `$info$delegate`: MutableState<String>,
) : () -> Unit {

    override fun invoke() {
        // Arguments go by position in declaration order; origin and destination are both String,
        // so swapping them would still compile but mix up the endpoints.
        return `GeoMapSection$lambda$3$lambda$2`(`$scope`, `$json`, `$origin`, `$destination`, `$call`, `$busy$delegate`, `$points$delegate`, `$routeLines$delegate`, `$info$delegate`)
    }
}
