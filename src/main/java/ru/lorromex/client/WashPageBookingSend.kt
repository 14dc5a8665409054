/*
 * Posts a booking request for the selected wash, vehicle and service at the desired time, then
 * confirms it, rotates the request key and reloads the catalog and bookings. Failures propagate to
 * the caller.
 */
package ru.lorromex.client

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.UUID
import org.json.JSONObject

internal suspend fun washPageBookingSend(
    vm: CustomerState,
    selected: MutableIntState,
    vehicle: MutableIntState,
    service: MutableIntState,
    desired: MutableState<String>,
    note: MutableState<String>,
    requestKey: MutableState<String>,
    message: MutableState<String>,
    catalog: MutableState<List<JSONObject>>,
    bookings: MutableState<List<JSONObject>>,
) {
    vm.partner("washes/${selected.intValue}/bookings", "POST", JSONObject()
        .put("vehicle_id", vehicle.intValue)
        .put("service_id", service.intValue)
        .put("starts_at", instant(desired.value))
        .put("note", note.value)
        .put("request_key", requestKey.value))
    message.value = "Заявка отправлена. Ответ мойки появится здесь и в уведомлениях."
    // The key rotates only after the POST succeeds, so a failed attempt resubmits with the same
    // key.
    requestKey.value = UUID.randomUUID().toString()
    washPageRefresh(vm, catalog, bookings, selected, service)
}
