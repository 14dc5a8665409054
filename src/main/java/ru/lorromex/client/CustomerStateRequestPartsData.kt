/*
 * Posts a new parts request for a vehicle and merges the created record into a copy of partsData.
 * The new record goes first, and the other requests keep their order.
 */
package ru.lorromex.client

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun CustomerState.requestPartsData(vehicleId: Int, description: String, key: String, article: String, brand: String, access: String) {
    val created = api("customer/vehicles/$vehicleId/parts", access, "POST", JSONObject()
        .put("description", description)
        .put("request_key", key)
        .put("article", article)
        .put("brand", brand))
    val snapshot = JSONObject(partsData?.toString() ?: "{}")
    val listed = JSONArray().put(created)
    // Entries with the created id are skipped, so the record is never listed twice; for example,
    // new id 5 over [5, 4] gives [5, 4].
    snapshot.rows("requests").forEach { existing ->
        if (existing.optInt("id") != created.optInt("id")) listed.put(existing)
    }
    snapshot.put("requests", listed)
    partsData = snapshot
    // This lets refreshData keep later parts loads for this vehicle.
    partsVehicleId = vehicleId
    notice = "Запрос №${created.optInt("id")} принят сервисом. Предложения появятся в истории подборов в гараже."
}
