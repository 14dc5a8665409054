/*
 * Shows a customer's chats with car washes. With partnerId 0 it lists the threads and passes a
 * chosen partner id to onChoose; otherwise it shows that partner's messages with a box for sending
 * one. Data comes from CustomerState loaders on the IO dispatcher, both from a polling loop and
 * after each send. The draft and its request id are saved per partner.
 */
package ru.lorromex.client

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun WashChatPage(vm: CustomerState, partnerId: Int = 0, onChoose: (Int) -> Unit, back: () -> Unit) {
    val life = LocalLifecycleOwner.current.lifecycle
    val scope = rememberCoroutineScope()
    val threads = remember { mutableStateOf(emptyList<JSONObject>()) }
    val messages = remember { mutableStateOf(emptyList<JSONObject>()) }
    val draft = rememberSaveable(partnerId) { mutableStateOf("") }
    // A new id is made on every edit, so resending unchanged text after a failure reuses the same
    // id.
    val requestId = rememberSaveable(partnerId) { mutableStateOf(UUID.randomUUID().toString()) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    // Threads are always reloaded, since they supply the header name and unread counts; messages
    // load only when a partner is chosen.
    suspend fun refresh() { withContext(Dispatchers.IO) { vm.loadWashChatThreads(threads); if (partnerId != 0) vm.loadWashChatMessages(partnerId, messages) } }
    // The busy flag blocks a second send until the first finishes, because finally always clears
    // it. Refresh runs only after a send that did not throw. A failure with no message sets error
    // to an empty string, so nothing is shown.
    fun sendDraft() { val text = draft.value.trim(); if (busy.value || text.isEmpty()) return; busy.value = true; scope.launch { try { withContext(Dispatchers.IO) { vm.sendWashChatMessage(partnerId, text, requestId.value, messages, error) }; refresh() } catch (e: Exception) { error.value = e.message ?: "" } finally { busy.value = false } } }
    // Poll the chat every 5 seconds while the screen is at least started
    LaunchedEffect(partnerId) { while (true) { if (life.currentState.isAtLeast(Lifecycle.State.STARTED)) { try { refresh() } catch (e: CancellationException) { throw e } catch (e: Exception) { error.value = e.message ?: "" } }; delay(5_000) } }
    CustomerGlassTextButton(back) { Text("Карта") }
    // Until threads load, or if the partner has no thread, the generic subtitle is shown.
    val partner = threads.value.firstOrNull { it.optInt("partner_id") == partnerId }
    PageTitle("Чат с автомойкой", partner?.optString("name") ?: "Сообщения и вопросы по записи")
    if (error.value.isNotEmpty()) Text(error.value, color = Crimson)
    if (partnerId == 0) {
        if (threads.value.isEmpty()) Text("Откройте автомойку и нажмите «Написать автомойке».", color = Muted)
        threads.value.forEach { thread -> ActionCard(thread.optString("name"), if (thread.optInt("unread") > 0) "Новых сообщений: ${thread.optInt("unread")}" else "Открыть переписку", Icons.Outlined.ChatBubbleOutline) { onChoose(thread.optInt("partner_id")) } }
    } else {
        messages.value.forEach { message -> AppCard { Text(if (message.optString("sender") == "customer") "Вы" else "Автомойка", color = Muted); Text(message.optString("body")); Text(time(message.optString("created_at")), color = Muted) } }
        // Input is cut to 2000 characters.
        OutlinedTextField(draft.value, { draft.value = it.take(2000); requestId.value = UUID.randomUUID().toString() }, Modifier.fillMaxWidth(), label = { Text("Сообщение автомойке") })
        // This check only disables the button; sendDraft still trims the text and checks busy
        // itself.
        CustomerGlassButton(onClick = { sendDraft() }, enabled = draft.value.isNotBlank() && !busy.value) { Text(if (busy.value) "Отправляем…" else "Отправить") }
    }
}
