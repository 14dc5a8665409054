/*
 * Cancels the current rental booking with the partner endpoint, reloads the page data and reports
 * the cancellation.
 */
package ru.lorromex.client

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal suspend fun rentalPageCancelBooking(
    vm: CustomerState,
    currentState: MutableIntState,
    catalog: MutableState<JSONObject>,
    bookings: MutableState<List<JSONObject>>,
    message: MutableState<String>
) {
    // Unlike accept, no body is sent, so no version accompanies the cancel request.
    vm.partner("rental/bookings/${rentalPageCurrent(currentState)}/cancel", "POST")
    refreshRentalPage(vm, catalog, bookings)
    setRentalPageMessage(message, "Заявка отменена")
}
