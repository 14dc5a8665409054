/*
 * Asks the server to refresh a parts request's prices, reloads the vehicle's parts list and sets a
 * notice.
 */
package ru.lorromex.client

import org.json.JSONObject

internal suspend fun CustomerState.refreshPartsData(requestId: Int, vehicleId: Int, access: String) {
    api("customer/parts/$requestId/refresh", access, "POST")
    partsData = api("customer/vehicles/$vehicleId/parts", access)
    notice = "Цены обновлены"
}
