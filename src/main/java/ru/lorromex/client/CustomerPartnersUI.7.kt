/*
 * Adapters that read or write Compose state holders for the wash, wash chat and rental screens,
 * plus a suspend refresh for chat data and public entry points that pass their arguments straight
 * on to other functions. Chat data goes from CustomerState.partner responses through rows(...,
 * "items") into list states via the setter helpers. The launcher helper runs washChatPageUpdate
 * inside a caller-supplied coroutine scope. The state holders are shared objects, so whichever
 * helper writes last sets the value the screen sees.
 */
package ru.lorromex.client

import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Each getter returns the holder's current value without copying it, so callers get the same list
 * or string the state holds.
 */
private fun washChatPageLambda151(chats: MutableState<List<JSONObject>>) = chats.value

private fun washChatPageLambda154(messages: MutableState<List<JSONObject>>) = messages.value

internal fun washChatPageLambda158(selectedWash: MutableState<String>) = selectedWash.value

internal fun washChatPageLambda162(selectedMessage: MutableState<String>) = selectedMessage.value

private fun washChatPageLambda165(photo: MutableState<Boolean>) = photo.value

/**
 * Overwrites the flag with the passed Boolean, so the same helper serves both setting and clearing
 * it.
 */
internal fun washChatPageLambda166(ready: MutableState<Boolean>, it: Boolean) { ready.value = it }

private fun washChatPageLambda168(error: MutableState<String>) = error.value

// Loads the chat list and, when a partner is selected, its messages; outside demo mode the messages are marked read.
internal suspend fun washChatPageRefresh170(
    customer: CustomerState,
    partnerId: Int,
    chats: MutableState<List<JSONObject>>,
    messages: MutableState<List<JSONObject>>
) {
    // The chat list is fetched and stored before the partner check, so it refreshes even when no
    // conversation is open.
    val chatResponse = customer.partner("wash/chats")
    washChatPageLambda152(chats, rows(chatResponse, "items"))
    // A partnerId of zero or less means no partner is chosen; messages then keep their previous
    // value and no read mark is sent.
    if (partnerId <= 0) return
    // The partner id goes into the path, so partnerId 12 requests "washes/12/chat".
    val messagesResponse = customer.partner("washes/$partnerId/chat")
    washChatPageLambda155(messages, rows(messagesResponse, "items"))
    // The read mark uses last_id from the same messages response, so it never covers rows that
    // were not loaded. With partnerId 12 and last_id 40 it posts {"last_id":40} to
    // "washes/12/chat/read". If the key is absent, optInt sends 0.
    if (!customer.demo) customer.partner("washes/$partnerId/chat/read", "POST", JSONObject().put("last_id", messagesResponse.optInt("last_id")))
}

/**
 * A chat row without partner_id passes 0 to open, because optInt falls back to 0.
 */
private fun washChatPageLambda173(open: (Int) -> Unit, chat: JSONObject) = open(chat.optInt("partner_id"))

/**
 * Returns at once without waiting for the update; the work lives and is cancelled with the given
 * scope.
 */
private fun washChatPageLambda179(
    scope: CoroutineScope,
    customer: CustomerState,
    partnerId: Int,
    chats: MutableState<List<JSONObject>>,
    messages: MutableState<List<JSONObject>>,
    notification: MutableState<String>,
    selectedWash: MutableState<String>,
    selectedMessage: MutableState<String>,
    error: MutableState<String>
) {
    // The returned Job is discarded, so only cancelling the scope can stop this update.
    scope.launch {
        washChatPageUpdate(customer, partnerId, chats, messages, notification, selectedWash, selectedMessage, error)
    }
}

/**
 * Setters replace the whole list rather than merging into it, so a caller must pass the complete
 * new list.
 */
private fun washPageLambda13(washes: MutableState<List<JSONObject>>, it: List<JSONObject>) { washes.value = it }

private fun washPageLambda16(orders: MutableState<List<JSONObject>>, it: List<JSONObject>) { orders.value = it }

/**
 * MutableIntState.intValue stores a primitive Int, so page, limit and total updates avoid boxing.
 */
private fun washPageLambda20(page: MutableIntState, it: Int) { page.intValue = it }

private fun washPageLambda24(limit: MutableIntState, it: Int) { limit.intValue = it }

private fun washPageLambda28(total: MutableIntState, it: Int) { total.intValue = it }

private fun washPageLambda32(phone: MutableState<String>, it: String) { phone.value = it }

private fun washPageLambda36(address: MutableState<String>, it: String) { address.value = it }

private fun washPageLambda42(plate: MutableState<String>, it: String) { plate.value = it }

internal fun washPageLambda45(service: MutableState<String>, it: String) { service.value = it }

internal fun washPageLambda49(notes: MutableState<String>, it: String) { notes.value = it }

/**
 * A null argument clears the held booking.
 */
private fun rentalPageLambda82(booking: MutableState<JSONObject?>, it: JSONObject?) { booking.value = it }

private fun rentalPageLambda85(bookings: MutableState<List<JSONObject>>, it: List<JSONObject>) { bookings.value = it }

private fun rentalPageLambda89(page: MutableIntState, it: Int) { page.intValue = it }

internal fun rentalPageLambda93(limit: MutableIntState, it: Int) { limit.intValue = it }

private fun rentalPageLambda97(phone: MutableState<String>, it: String) { phone.value = it }

private fun rentalPageLambda101(passport: MutableState<String>, it: String) { passport.value = it }

internal fun rentalPageLambda109(passportSeries: MutableState<String>, it: String) { passportSeries.value = it }

private fun rentalPageLambda115(bookingDate: MutableState<String>, it: String) { bookingDate.value = it }

internal fun rentalPageLambda118(driverSeries: MutableState<String>, it: String) { driverSeries.value = it }

private fun rentalPageLambda122(insurance: MutableState<String>, it: String) { insurance.value = it }

/**
 * Used by washChatPageRefresh170 to store the chat rows it parsed.
 */
private fun washChatPageLambda152(state: MutableState<List<JSONObject>>, value: List<JSONObject>) { state.value = value }

/**
 * Used by washChatPageRefresh170 to store message rows, and only after a partner check passes.
 */
private fun washChatPageLambda155(state: MutableState<List<JSONObject>>, value: List<JSONObject>) { state.value = value }

internal fun washChatPageLambda159(state: MutableState<String>, value: String) { state.value = value }

internal fun washChatPageLambda163(state: MutableState<String>, value: String) { state.value = value }

internal fun washChatPageLambda169(state: MutableState<String>, value: String) { state.value = value }

/**
 * Passes every argument unchanged and in the same order, so the parameter lists of both functions
 * must stay aligned.
 */
fun r8LambdaRentalPage143(
    customer: CustomerState,
    bookings: MutableState<List<JSONObject>>,
    selected: MutableState<JSONObject?>,
    page: MutableIntState,
    loading: MutableState<Boolean>,
    submitting: MutableState<Boolean>,
    total: MutableIntState,
    error: MutableState<String>,
    scope: kotlinx.coroutines.CoroutineScope,
    useSaved: MutableState<Boolean>,
    saved: MutableState<String>
) = rentalPageLambda143Lambda142(customer, bookings, selected, page, loading, submitting, total, error, scope, useSaved, saved)

/**
 * The picked uri is forwarded last, together with the booking and document fields.
 */
fun r8LambdaRentalPage125(
    customer: CustomerState,
    bookingId: MutableIntState,
    booking: MutableState<JSONObject?>,
    passportNumber: MutableState<String>,
    passportSeries: MutableState<String>,
    driverSeries: MutableState<String>,
    scope: kotlinx.coroutines.CoroutineScope,
    uploading: MutableState<Boolean>,
    error: MutableState<String>,
    uri: android.net.Uri
) = rentalPageLambda126Lambda125(customer, bookingId, booking, passportNumber, passportSeries, driverSeries, scope, uploading, error, uri)

/**
 * Forwards the wash order-list state and scope unchanged.
 */
fun r8LambdaWashPage56(
    customer: CustomerState,
    orders: MutableState<List<JSONObject>>,
    statusFilter: MutableState<String>,
    page: MutableIntState,
    limit: MutableIntState,
    scope: kotlinx.coroutines.CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String>
) = washPageLambda57Lambda56(customer, orders, statusFilter, page, limit, scope, loading, error)

/**
 * Forwards the paging, wash-list and booking-form state holders unchanged, in declaration order.
 */
fun r8LambdaWashPage75(
    customer: CustomerState,
    page: MutableIntState,
    limit: MutableIntState,
    total: MutableIntState,
    washes: MutableState<List<JSONObject>>,
    selectedService: MutableState<String>,
    selectedDate: MutableState<String>,
    selectedTime: MutableState<String>,
    notes: MutableState<String>,
    submitting: MutableState<Boolean>,
    scope: kotlinx.coroutines.CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String>
) = washPageLambda77Lambda76Lambda75(customer, page, limit, total, washes, selectedService, selectedDate, selectedTime, notes, submitting, scope, loading, error)
