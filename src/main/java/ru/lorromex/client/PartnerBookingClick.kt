/*
 * Binds onPartnerBookingClick to a fixed customer state, scope and set of Compose state holders.
 * This gives a Function0 that can serve as a click handler.
 */
package ru.lorromex.client

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

private class PartnerBookingClick(
    private val customerState: CustomerState,
    private val state1: MutableState<String>,
    private val state2: MutableState<String>,
    private val intState1: MutableIntState,
    private val state3: MutableState<JSONObject>,
    private val state4: MutableState<String>,
    private val intState2: MutableIntState,
    private val state5: MutableState<List<JSONObject>>,
    private val scope: CoroutineScope,
    private val state6: MutableState<Boolean>,
    private val state7: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        // The int and generic states are interleaved here exactly as the callee declares them;
        // reordering same-typed holders would compile but pass the wrong state.
        onPartnerBookingClick(customerState, state1, state2, intState1, state3, state4, intState2, state5, scope, state6, state7)
    }
}
