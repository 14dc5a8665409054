/*
 * Wraps five captured values in a no-argument function object whose invoke passes them unchanged
 * and in order to markPresence.
 */
package ru.lorromex.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

class MarkPresenceClick(
    val tracking: JSONObject,

    val onResult: (JSONObject) -> Unit,

    val onError: (String) -> Unit,

    val busy: MutableState<Boolean>,

    val points: MutableState<JSONObject?>,
) : () -> Unit {

    override fun invoke() {
        markPresence(tracking, onResult, onError, busy, points)
    }
}
