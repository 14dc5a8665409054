/*
 * Loads the customer dashboard and, for positive ids, a request's detail and a vehicle's parts
 * list, then stores them and calls stamp and syncAlerts. Results are kept only while the session,
 * the operation counter and the busy flag match the values the caller captured.
 */
package ru.lorromex.client

import java.util.concurrent.CancellationException

import org.json.JSONObject

internal suspend fun CustomerState.refreshData(access: String, requestId: Int, vehicleId: Int, epoch: Int, ticket: Int) { try {
    val loadedData = api("customer/dashboard", access)
    val loadedDetail = if (requestId > 0) api("customer/requests/$requestId", access) else null
    val loadedParts = if (vehicleId > 0) api("customer/vehicles/$vehicleId/parts", access) else null
    // Drop the results if the session or operation changed while loading
    if (epoch != generation || ticket != operationSequence || busy) {
        return
    }
    data = loadedData
    // detail and partsData are written only if that request or vehicle is still the one selected,
    // so a slow load cannot replace a newer selection.
    if (requestId == detailId) {
        detail = loadedDetail
    }
    if (vehicleId == partsVehicleId) {
        partsData = loadedParts
    }
    stamp()
    syncAlerts()
} catch (error: CancellationException) {
    throw error
} catch (error: Exception) {
    // Other failures are swallowed; a 401 logs out only if the session that started this load is
    // still current.
    if (error is ApiError && error.status == 401 && epoch == generation) {
        logout()
    }
} }
