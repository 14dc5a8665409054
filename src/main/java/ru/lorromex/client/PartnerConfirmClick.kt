/*
 * Turns reloadWashPage into a no-argument click handler that forwards its captured customer
 * state, state holders and scope unchanged.
 */
package ru.lorromex.client

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

private class PartnerConfirmClick(
    private val customerState: CustomerState,
    private val washes: MutableState<List<JSONObject>>,
    private val bookings: MutableState<List<JSONObject>>,
    private val washId: MutableIntState,
    private val serviceId: MutableIntState,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        // Arguments are positional, so generic and int states must stay in the callee's declared
        // order.
        reloadWashPage(customerState, washes, bookings, washId, serviceId, scope, busy, error)
    }
}
