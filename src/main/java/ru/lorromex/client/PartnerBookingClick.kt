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
    private val ends: MutableState<String>,
    private val starts: MutableState<String>,
    private val selectedCar: MutableIntState,
    private val catalog: MutableState<JSONObject>,
    private val requestKey: MutableState<String>,
    private val current: MutableIntState,
    private val bookings: MutableState<List<JSONObject>>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        // The int and generic states are interleaved here exactly as the callee declares them;
        // reordering same-typed holders would compile but pass the wrong state.
        onPartnerBookingClick(customerState, ends, starts, selectedCar, catalog, requestKey, current, bookings, scope, busy, error)
    }
}
