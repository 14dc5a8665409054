/*
 * Confirms the current rental booking with the partner endpoint, reloads the catalog and booking
 * list, then shows a confirmation message.
 */
package ru.lorromex.client

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal suspend fun rentalPageAcceptBooking(
    vm: CustomerState,
    booking: JSONObject,
    currentState: MutableIntState,
    catalog: MutableState<JSONObject>,
    bookings: MutableState<List<JSONObject>>,
    message: MutableState<String>
) {
    // The booking id in the path comes from currentState; only the version number is read from the
    // booking, and optInt sends 0 if it has none.
    vm.partner("rental/bookings/${rentalPageCurrent(currentState)}/accept", "POST", JSONObject().put("version", booking.optInt("version")))
    // The message is set only after both the request and the refresh return, so a thrown error
    // leaves it unchanged.
    refreshRentalPage(vm, catalog, bookings)
    setRentalPageMessage(message, "Бронирование подтверждено")
}
