/*
 * Packages onPartnerSaveClick as a no-argument click handler. All thirteen values are captured at
 * construction and forwarded in the same order on every invocation. The state holders themselves
 * are passed, not their values.
 */
package ru.lorromex.client

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

private class PartnerSaveClick(
    private val customerState: CustomerState,
    private val washId: MutableIntState,
    private val vehicleId: MutableIntState,
    private val serviceId: MutableIntState,
    private val desired: MutableState<String>,
    private val note: MutableState<String>,
    private val requestKey: MutableState<String>,
    private val notice: MutableState<String>,
    private val washes: MutableState<List<JSONObject>>,
    private val bookings: MutableState<List<JSONObject>>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        // Forwarding is positional: swapping two same-typed states would still compile, so the
        // order must track onPartnerSaveClick's parameter list exactly.
        onPartnerSaveClick(customerState, washId, vehicleId, serviceId, desired, note, requestKey, notice, washes, bookings, scope, busy, error)
    }
}
