/*
 * Loads one page of chat, optionally before a message id, and merges it into chat state. Results,
 * errors and the loading flag apply only while both session and chat ticket are current.
 */
package ru.lorromex.client

import java.util.concurrent.CancellationException

internal suspend fun CustomerState.loadChatAttempt(
    before: Int?,
    access: String,
    session: Int,
    ticket: Int,
    older: Boolean
) {
    try {
        val cursor = before?.let { "?before_id=$it" }.orEmpty()
        val result = api("customer/chat$cursor", access)
        if (session != generation || ticket != chatSequence) return
        mergeChat(result.rows("messages"))
        chatServiceRead = result.optInt("service_read_id")
        // A newest-page load over more than 50 held messages keeps the earlier chatMore value.
        if (older || chatMessages.size <= 50) {
            chatMore = result.optBoolean("has_more")
        }
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (failure: Exception) {
        if (session == generation && ticket == chatSequence) chatFailure(failure)
    } finally {
        if (session == generation && ticket == chatSequence) chatLoading = false
    }
}
