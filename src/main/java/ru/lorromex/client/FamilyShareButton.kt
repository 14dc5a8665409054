/*
 * Draws a glass-style text button that opens family access to one vehicle. A press builds a JSON
 * body from the digits and passes it to vm.feature with the vehicle's share path.
 */
package ru.lorromex.client

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class FamilyShareButton(
    private val vm: CustomerState,
    private val carId: Int,
    private val digits: String,
    private val phone: MutableState<String>,
    private val confirm: MutableState<Boolean>
) {

    // Shares the vehicle with the entered phone number, then closes the confirmation and clears the input.
    @Composable
    fun content() {
        CustomerGlassTextButton(
            {
                // digits carries no leading plus, so "79001234567" is sent as "+79001234567".
                val payload = JSONObject().put("phone", "+" + digits)
                // With carId 7 the path becomes "vehicles/7/shares".
                vm.feature(
                    "vehicles/" + carId + "/shares",
                    payload,
                    "Семейный доступ открыт"
                ) {
                    // The reset lives in the completion block, so it happens when feature invokes
                    // it.
                    confirm.value = false
                    phone.value = ""
                }
            },
            enabled = !vm.busy
        ) {
            Text("Открыть доступ")
        }
    }

}
