/*
 * Resubmits the current rental booking by posting to its submit endpoint, refreshing the rental
 * states, then setting a confirmation message. The steps run in that order within one suspend
 * call.
 */
package ru.lorromex.client

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class RentalResubmitter(
    private val vm: CustomerState,
    private val booking: JSONObject,
    private val current: MutableIntState,
    private val catalog: MutableState<JSONObject>,
    private val bookings: MutableState<List<JSONObject>>,
    private val message: MutableState<String>,
) {
    suspend operator fun invoke() {
        // The id comes from current and the version from booking, so both must describe the same
        // booking; optInt sends 0 when version is absent.
        vm.partner("rental/bookings/" + current.intValue + "/submit", "POST", JSONObject().put("version", booking.optInt("version")))
        refreshRentalPage(vm, catalog, bookings)
        message.value = "Заявка отправлена. Сотрудник проверит документы и предложит условия."
    }
}
