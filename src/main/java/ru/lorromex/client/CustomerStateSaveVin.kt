/*
 * Posts a vehicle's VIN, then reloads the dashboard and parts; a failing call throws before notice
 * is set.
 */
package ru.lorromex.client

import org.json.JSONObject

internal suspend fun CustomerState.saveVin(vehicleId: Int, vin: String, accessToken: String) {
    api("customer/vehicles/$vehicleId/vin", accessToken, "POST", JSONObject().put("vin", vin))
    data = api("customer/dashboard", accessToken)
    partsData = api("customer/vehicles/$vehicleId/parts", accessToken)
    notice = "VIN сохранён"
}
