/*
 * Creates a car rental booking by checking the period, posting it through vm.partner, storing the
 * new id, refreshing the rental states and then rotating the request key. Everything runs in
 * sequence in one suspend call, and any exception stops the later steps.
 */
package ru.lorromex.client

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.time.LocalDateTime
import java.util.UUID
import org.json.JSONObject

internal class RentalBookingSubmitter(
    private val vm: CustomerState,
    private val ends: MutableState<String>,
    private val starts: MutableState<String>,
    private val selected: MutableIntState,
    private val catalog: MutableState<JSONObject>,
    private val requestKey: MutableState<String>,
    private val current: MutableIntState,
    private val bookings: MutableState<List<JSONObject>>,
) {
    suspend operator fun invoke() {
        // The comparison is strict, so an equal start and end fails; an unparsable value throws
        // before any request is sent.
        require(LocalDateTime.parse(ends.value) > LocalDateTime.parse(starts.value)) { "Возврат должен быть позже получения" }
        // The same request_key is reused until a submit and refresh both succeed, so retrying
        // after a failure sends an identical key.
        val body = JSONObject().put("car_id", selected.intValue).put("starts_at", instant(starts.value)).put("ends_at", instant(ends.value)).put("consent", true).put("consent_version", catalog.value.optString("consent_version")).put("request_key", requestKey.value)
        val booking = vm.partner("rental/bookings", "POST", body)
        // optInt gives 0 when the response has no numeric id.
        current.intValue = booking.optInt("id")
        refreshRentalPage(vm, catalog, bookings)
        requestKey.value = UUID.randomUUID().toString()
    }
}
