/*
 * Asks the server to refresh a parts request's prices, reloads the vehicle's parts list and sets a
 * notice.
 */
package ru.lorromex.client

import org.json.JSONObject

internal suspend fun CustomerState.refreshPartsData(requestId: Int, car: Int, access: String) {
    api("customer/parts/$requestId/refresh", access, "POST")
    val loadedParts = api("customer/vehicles/$car/parts", access) as JSONObject
    partsData = loadedParts
    notice = "Цены обновлены"
}
