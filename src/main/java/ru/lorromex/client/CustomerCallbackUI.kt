/*
 * Lets a customer request a callback from the service and blocks new requests while one is still
 * open. Outside demo mode, it reads the customer's callbacks and sets pending when any item has
 * status new or in_progress. The button opens a dialog whose confirm action checks the typed
 * phone. In demo mode it reports success at once; otherwise it posts the request and reads the
 * returned status. All fields are Compose state, so changes to pending, submitting or message
 * redraw the button, note and dialog.
 */
package ru.lorromex.client

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch
import java.util.UUID

@Composable fun CustomerCallbackCard(vm: CustomerState) {
    var opened by remember { mutableStateOf(false) }
    var callbackPhone by remember { mutableStateOf("") }
    var pending by remember { mutableStateOf(false) }
    var submitting by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    var requestId by remember { mutableStateOf(UUID.randomUUID().toString()) }
    // Keyed on vm.demo, so the lookup runs again if demo mode changes; in demo mode no callbacks
    // are read.
    LaunchedEffect(vm.demo) {
        if (!vm.demo) try {
            val root = vm.geo("customer/callbacks")
            pending = root.rows("items").any { it.optString("status") in listOf("new", "in_progress")
            }
        } catch (e: Exception) {
            // a failed lookup leaves the pending flag unchanged
        }
    }
    // Disabled while a request is open or being sent, which prevents a second request.
    CustomerGlassButton({ opened = true }, Modifier.fillMaxWidth(), enabled = !pending && !submitting)
    {
        Text(
            if (pending) "Обратный звонок запрошен" else "Заказать обратный звонок"
        )
    }
    if (pending) Text(
        "Сотрудник автосервиса перезвонит на телефон вашего профиля.", color = muted
    )
    if (message.isNotEmpty()) Text(message, color = muted)
    // Confirm keeps only digits and needs 10 to 15 of them: "+7 (912) 345-67-89" becomes
    // 79123456789, which has 11 digits and is accepted. Dismissal is ignored while submitting.
    if (opened) AlertDialog(onDismissRequest = { if (!submitting) opened = false }, confirmButton = {
        CustomerGlassButton(onClick = {
            val clean = callbackPhone.filter(Char::isDigit)
            if (clean.length !in 10..15) {message = "Укажите корректный номер телефона для перезвона."; return@CustomerGlassButton}
            submitting = true; scope.launch {
            if (vm.demo) { message = "Демо: заявка на обратный звонок будет обработана по телефону. Звонок произойдет в рабочее время автосервиса."
                pending = true; opened = false; submitting = false}
            else {
                // runCatching turns any exception from the call into the error message with the
                // exception's text.
                runCatching {
                    val response = vm.idem(
                        "customer/callbacks", mapOf(
                            "callback_phone" to clean, "reason" to "Нужен обратный звонок по заказу")
                    )
                    val item = response.optJSONObject("item")
                    // Pending if either the returned item or the response itself has status new or
                    // in_progress; otherwise the dialog stays open with a neutral message.
                    pending = item?.optString("status") in setOf(
                        "new", "in_progress"
                    ) || response.optString("status") in setOf("new", "in_progress")
                    if (pending) { message = "Заявка отправлена. Сотрудник автосервиса перезвонит в рабочее время."
                        opened = false
                    }
                    else message = "Заявка создана, статус можно посмотреть в карте заказа."
                }.onFailure { message = "Не удалось отправить заявку: "+it.message}
                // Runs after success and after failure, so the confirm button becomes active again
                // either way and a fresh request id is drawn.
                requestId = UUID.randomUUID().toString(); submitting = false
            }
        }
        }, enabled = !submitting) { Text(if (submitting) "Отправляем…" else "Отправить заявку") }
    }, dismissButton = { CustomerGlassTextButton({opened = false}, enabled = !submitting) {
        Text("Отмена")
    } }, title = { Text("Обратный звонок") }, text = {
        Text("Номер будет взят из профиля. Если телефон на устройстве отличается, укажите его здесь.", color = muted
        ); SpacedY(10
        ); AppTextField(callbackPhone, { callbackPhone = it }, "Телефон для перезвона", modifier = Modifier.fillMaxWidth(), singleLine = true, enabled = !submitting)
    })
}
