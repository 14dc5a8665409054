/*
 * Wraps onPartnerUriPicked as a one-argument function taking a nullable Uri, so it can be passed
 * wherever a Uri callback is expected.
 */
package ru.lorromex.client

import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

private class PartnerUriPickedCallback(
    private val customerState: CustomerState,
    private val intState: MutableIntState,
    private val state1: MutableState<String>,
    private val state2: MutableState<JSONObject>,
    private val state3: MutableState<List<JSONObject>>,
    private val state4: MutableState<String>,
    private val scope: CoroutineScope,
    private val state5: MutableState<Boolean>,
    private val state6: MutableState<String>,
) : Function1<Uri?, Unit> {
    override fun invoke(set: Uri?) {
        // The received Uri, null included, goes last; the captured states and scope follow
        // constructor order, which must match onPartnerUriPicked's parameters.
        onPartnerUriPicked(customerState, intState, state1, state2, state3, state4, scope, state5, state6, set)
    }
}
