/*
 * Wraps refreshRentalPage as a no-argument suspend call bound to one CustomerState and the given
 * catalog and bookings states.
 */
package ru.lorromex.client

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private class RentalRefresher(
    private val vm: CustomerState,
    private val catalog: MutableState<JSONObject>,
    private val bookings: MutableState<List<JSONObject>>,
) {
    suspend operator fun invoke() {
        refreshRentalPage(vm, catalog, bookings)
    }
}
