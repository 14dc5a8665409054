/*
 * Clears a vehicle's parts history, reloads its parts into partsData, then shows a notice.
 */
package ru.lorromex.client

internal suspend fun CustomerState.clearPartsHistoryAttempt(id: Int, access: String) {
    api("customer/vehicles/$id/parts/history", access, "DELETE")
    partsData = api("customer/vehicles/$id/parts", access)
    notice = "История подборов очищена"
}
