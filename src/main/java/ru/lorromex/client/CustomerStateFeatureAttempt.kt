/*
 * Sends a customer action, reports success, then reloads the dashboard and the open request
 * detail.
 */
package ru.lorromex.client

import org.json.JSONObject

internal suspend fun CustomerState.featureAttempt(
    path: String,
    method: String,
    body: JSONObject,
    success: String,
    done: () -> Unit,
    access: String
) {
    api("customer/$path", access, method, body)
    notice = success
    // done runs before the reloads, so a failing reload still leaves the notice and done applied.
    done()
    data = api("customer/dashboard", access)
    if (detailId > 0) detail = api("customer/requests/$detailId", access)
    stamp()
    syncAlerts()
}
