/*
 * Sends the chat group order and labels as one JSON body to the partner preferences call. It then
 * shows a notice and goes back, or shows an error, and always clears busy.
 */
package ru.lorromex.client

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun saveChatSettings(
    vm: CustomerState,
    back: () -> Unit,
    groups: MutableState<List<String>>,
    labels: MutableState<Map<String, String>>,
    busy: MutableState<Boolean>,
) {
        try {
            // In demo mode no request is sent, yet the success notice and back() still run.
            if (!vm.demo) {
                JSONObject()
                .put("chat_groups", JSONArray(groups.value))
                .put("chat_labels", JSONObject(labels.value)).let {
                    vm.partner("preferences", "PUT", it)
                }
            }
            vm.setNotice("Настройки чатов сохранены")
            back()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            vm.setError("Не удалось сохранить настройки")
        } finally {
            busy.value = false
        }
}
