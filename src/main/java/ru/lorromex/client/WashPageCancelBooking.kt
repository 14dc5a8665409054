/*
 * Cancels one booking by its id, then reloads the catalog and booking list so the page shows the
 * change.
 */
package ru.lorromex.client

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun washPageCancelBooking(
    vm: CustomerState,
    b: JSONObject,
    selected: MutableIntState,
    service: MutableIntState,
    catalog: MutableState<List<JSONObject>>,
    bookings: MutableState<List<JSONObject>>,
) {
    // A booking with no id field gives 0 through optInt.
    vm.partner("wash/bookings/${b.optInt("id")}/cancel", "POST")
    washPageRefresh(vm, catalog, bookings, selected, service)
}
