/*
 * Sends the drafted chat text and current message key to one partner's wash chat. It then clears
 * the draft, reloads the thread and message lists and refreshes the customer state, reporting any
 * failure through the error state.
 */
package ru.lorromex.client

import androidx.compose.runtime.MutableState
import java.util.UUID
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun washChatSend(
    vm: CustomerState,
    partnerId: Int,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    text: MutableState<String>,
    key: MutableState<String>,
    threads: MutableState<List<JSONObject>>,
    messages: MutableState<List<JSONObject>>,
) {
    busy.value = true
    error.value = ""
    try {
        vm.partner("washes/$partnerId/chat", "POST", JSONObject().put("body", text.value).put("message_key", key.value))
        text.value = ""
        // The message key is only rotated after a successful send, so a retry reuses it.
        key.value = UUID.randomUUID().toString()
        washChatRefresh(vm, partnerId, threads, messages)
        vm.refresh()
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        error.value = exception.message ?: ""
    } finally {
        busy.value = false
    }
}
