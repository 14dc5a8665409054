/*
 * Asks the server to disable alerts for a device; runCatching discards any failure.
 */
package ru.lorromex.client

internal suspend fun disableAlertsAttempt(id: String, access: String) {
    runCatching {
        api("customer/push/devices/$id/disable", access, "POST")
    }
}
