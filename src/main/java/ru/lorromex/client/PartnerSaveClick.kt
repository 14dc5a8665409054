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
    private val intState1: MutableIntState,
    private val intState2: MutableIntState,
    private val intState3: MutableIntState,
    private val state1: MutableState<String>,
    private val state2: MutableState<String>,
    private val state3: MutableState<String>,
    private val state4: MutableState<String>,
    private val state5: MutableState<List<JSONObject>>,
    private val state6: MutableState<List<JSONObject>>,
    private val scope: CoroutineScope,
    private val state7: MutableState<Boolean>,
    private val state8: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        // Forwarding is positional: swapping two same-typed states would still compile, so the
        // order must track onPartnerSaveClick's parameter list exactly.
        onPartnerSaveClick(customerState, intState1, intState2, intState3, state1, state2, state3, state4, state5, state6, scope, state7, state8)
    }
}
