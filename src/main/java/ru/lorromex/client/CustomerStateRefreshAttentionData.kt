/*
 * Polls the attention endpoint, copies the unread counters into the stored dashboard and triggers
 * a full refresh when a newer notification exists.
 */
package ru.lorromex.client

import java.util.concurrent.CancellationException

import org.json.JSONObject

internal suspend fun CustomerState.refreshAttentionData(access: String, epoch: Int) {
    try {
        val attention = api("customer/attention", access)
        if (epoch != generation) return
        // The dashboard is rebuilt from its string form, so the counters go into a new object
        // rather than the current one.
        data = data?.let { snapshot ->
            JSONObject(snapshot.toString())
                .put("chat_unread", attention.optInt("chat_unread"))
                .put("partner_chat_unread", attention.optInt("partner_chat_unread"))
                .put("tow_chat_unread", attention.optInt("tow_chat_unread"))
                .put("notification_unread", attention.optInt("notification_unread"))
        }
        // With stored notification ids 3 and 7, knownId is 7, and a latest id of 9 starts refresh
        // unless busy.
        val knownId = data?.rows("notifications")?.maxOfOrNull { it.optInt("id") } ?: 0
        if (attention.optInt("notification_latest_id") > knownId && !busy) refresh()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
    }
}
