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
    private val current: MutableIntState,
    private val photoKind: MutableState<String>,
    private val catalog: MutableState<JSONObject>,
    private val bookings: MutableState<List<JSONObject>>,
    private val message: MutableState<String>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
) : Function1<Uri?, Unit> {
    override fun invoke(uri: Uri?) {
        // The received Uri, null included, goes last; the captured states and scope follow
        // constructor order, which must match onPartnerUriPicked's parameters.
        onPartnerUriPicked(customerState, current, photoKind, catalog, bookings, message, scope, busy, error, uri)
    }
}
