/*
 * Deletes one rental document by its id and reloads the page data, without setting any message.
 */
package ru.lorromex.client

import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal suspend fun rentalPageDeleteDocument(
    vm: CustomerState,
    d: JSONObject,
    catalog: MutableState<JSONObject>,
    bookings: MutableState<List<JSONObject>>
) {
    vm.partner("rental/documents/${d.optString("id")}", "DELETE")
    // Reloading keeps catalog and bookings in step with the deletion.
    refreshRentalPage(vm, catalog, bookings)
}
