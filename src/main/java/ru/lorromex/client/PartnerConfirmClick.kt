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
    private val state1: MutableState<List<JSONObject>>,
    private val state2: MutableState<List<JSONObject>>,
    private val intState1: MutableIntState,
    private val intState2: MutableIntState,
    private val scope: CoroutineScope,
    private val state3: MutableState<Boolean>,
    private val state4: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        // Arguments are positional, so generic and int states must stay in the callee's declared
        // order.
        reloadWashPage(customerState, state1, state2, intState1, intState2, scope, state3, state4)
    }
}
