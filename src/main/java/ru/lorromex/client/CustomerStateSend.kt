/*
 * Sends a customer request, reports success and runs done, then refreshes the dashboard and, when
 * detailId is positive, the open detail.
 */
package ru.lorromex.client

import org.json.JSONObject

internal suspend fun CustomerState.send(path: String, method: String, body: JSONObject, success: String, done: () -> Unit, accessToken: String) {
    api("customer/$path", accessToken, method, body)
    notice = success
    done()
    data = api("customer/dashboard", accessToken)
    if (detailId > 0) detail = api("customer/requests/$detailId", accessToken)
    stamp(); syncAlerts()
}
