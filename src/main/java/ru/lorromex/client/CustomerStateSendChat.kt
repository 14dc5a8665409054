/*
 * Posts a chat message under its key and, only while session matches generation, merges the result
 * and clears the pending state.
 */
package ru.lorromex.client

import java.util.concurrent.CancellationException

import org.json.JSONObject

internal suspend fun CustomerState.sendChat(access: String, text: String, key: String, session: Int) {
    try {
        val message = api("customer/chat/messages", access, "POST", JSONObject().put("body", text).put("message_key", key))
        if (session == generation) {
            // The draft is cleared only if it still trims to the sent text, keeping anything typed
            // meanwhile.
            mergeChat(listOf(message)); if (chatDraft.trim() == text) chatDraft = ""; chatPendingKey = ""; chatPendingBody = ""
        }
    } catch (failure: CancellationException) {
        throw failure
    } catch (failure: Exception) {
        if (session == generation) chatFailure(failure)
    } finally {
        if (session == generation) chatSending = false
    }
}
