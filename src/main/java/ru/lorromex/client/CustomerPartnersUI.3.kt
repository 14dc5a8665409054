/*
 * Holds the state helpers and actions for the customer's wash page. Each action runs on the given
 * scope through washPageAction, which sets the busy flag and turns failures into error text.
 * washPageRefresh reloads both lists and then repairs the selection. selectWash starts a new
 * choice and stores it in preferences.
 */
package ru.lorromex.client

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

private fun washesOf(state: MutableState<List<JSONObject>>): List<JSONObject> = state.value
private fun bookingsOf(state: MutableState<List<JSONObject>>): List<JSONObject> = state.value

/**
 * These extensions only read or write the held value; they add names, not logic.
 */
fun MutableIntState.washId(): Int = intValue
fun MutableIntState.bookingId(): Int = intValue
fun MutableIntState.serviceId(): Int = intValue

fun MutableState<String>.date(): String = value
fun MutableState<String>.time(): String = value

fun MutableState<Boolean>.isBusy(): Boolean = value
private fun MutableState<Boolean>.setBusy(v: Boolean) { value = v }

private fun MutableState<String>.error(): String = value
private fun MutableState<String>.notice(): String = value

fun MutableState<String>.sessionId(): String = value

// Reloads washes and bookings, then keeps the selected wash and service pointing at existing entries.
suspend fun washPageRefresh(
    customer: CustomerState,
    washes: MutableState<List<JSONObject>>,
    bookings: MutableState<List<JSONObject>>,
    washId: MutableIntState,
    serviceId: MutableIntState
) {
    setWashes(washes, rows(customer.partner("washes"), "items"))
    setBookings(bookings, rows(customer.partner("wash/bookings"), "items"))
    val list = washesOf(washes)
    // If the stored id is not in the fresh list (for example 0 on first load), fall back to the
    // wash with slug prime-era, then to the first wash, then to 0 for an empty list.
    if (list.none { it.optInt("id") == washId.washId() }) {
        val preferred = list.firstOrNull { it.optString("slug") == "prime-era" } ?: list.firstOrNull()
        setSelectedWashId(washId, preferred?.optInt("id") ?: 0)
    }
    // Read again after the possible change above, so the service check uses the wash selected now.
    val selected = washesOf(washes).firstOrNull { it.optInt("id") == washId.washId() }
    // True only when a wash is selected and its services contain the service id; a null wash or
    // null services give false, which clears the service.
    val stillValid = selected?.let { rows(it, "services") }?.any { it.optInt("id") == serviceId.serviceId() } == true
    if (!stillValid) setSelectedServiceId(serviceId, 0)
}

// Runs the block while marking the page busy; failures other than cancellation are shown as the error text.
private fun washPageAction(
    scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String>,
    block: suspend () -> Unit
) {
    scope.launch {
        busy.setBusy(true)
        setError(error, "")
        // Cancellation is rethrown so the coroutine stops normally; other exceptions show their
        // message, or the fallback text when the message is null, and finally always clears busy.
        try { block() } catch (t: CancellationException) { throw t } catch (t: Exception) {
            setError(error, t.message ?: "Не удалось выполнить действие")
        } finally { busy.setBusy(false) }
    }
}

private fun reloadWashPage(
    customer: CustomerState, washes: MutableState<List<JSONObject>>, bookings: MutableState<List<JSONObject>>,
    washId: MutableIntState, serviceId: MutableIntState, scope: CoroutineScope,
    busy: MutableState<Boolean>, error: MutableState<String>
) {
    washPageAction(scope, busy, error) { washPageRefresh(customer, washes, bookings, washId, serviceId) }
}

private fun selectWash(
    wash: JSONObject, context: Context, washId: MutableIntState,
    serviceId: MutableIntState, sessionId: MutableState<String>
) {
    setSelectedWashId(washId, wash.optInt("id"))
    // Choosing a wash drops the old service choice and issues a fresh random session id.
    setSelectedServiceId(serviceId, 0)
    setSessionId(sessionId, UUID.randomUUID().toString())
    // The saved id is read back from washId after it is set, so the stored value matches the
    // state; apply writes asynchronously.
    context.getSharedPreferences("partner-choice", Context.MODE_PRIVATE)
        .edit().putInt("wash", washId.washId()).apply()
}
