/*
 * Wraps five captured values in a no-argument function object whose invoke passes them unchanged
 * and in order to GeographyMarkPresence$lambda$8$lambda$7 and returns its result.
 */
package ru.lorromex.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

class GeographyUiLambda10(
    val `$json`: JSONObject,

    val `$onResult`: (JSONObject) -> Unit,

    val `$onError`: (String) -> Unit,

    val `$busy$delegate`: MutableState<Boolean>,

    val `$points$delegate`: MutableState<JSONObject?>,
) : () -> Unit {

    override fun invoke() {
        return `GeographyMarkPresence$lambda$8$lambda$7`(`$json`, `$onResult`, `$onError`, `$busy$delegate`, `$points$delegate`)
    }
}
