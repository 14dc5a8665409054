/*
 * Builds the customer's chat screens and the two screens for getting back into a locked account,
 * all driven through `CustomerState`. `ChatsPage` and `TowCustomerChatPage` poll the backend every
 * five seconds while the screen is resumed, and stop when they leave composition.
 * `ChatSettingsPage` loads and saves the chat order and names, and `ChatsPage` reads the same
 * `chat_groups` and `chat_labels` data. The helper `order` checks any server-supplied order before
 * a screen uses it. `RecoveryCodePage` issues a one-time backup code. `PasswordRecoveryPage`
 * spends that code to set a new password and then signs in with it.
 */
package ru.lorromex.client

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Build
import androidx.compose.material.icons.outlined.LocalCarWash
import androidx.compose.material.icons.outlined.LocalShipping
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.CancellationException

//
// Customer chat hub and account-access recovery screens.
//

internal val chatNames = mapOf(
    "service" to "Чат с автосервисом",
    "wash" to "Чат с автомойкой",
    "tow" to "Чат с водителем эвакуатора",
)

/**
 * Uses the server's `chat_groups` list only when the set of names in it equals the three known
 * keys. For example, ["tow","service","wash"] is returned as is, while ["service","wash"], an
 * unknown name or a missing array falls back to the default order. So every group returned has an
 * entry in `chatNames`.
 */
private fun order(data: JSONObject): List<String> {
    val raw = data.optJSONArray("chat_groups")
    if (raw != null) {
        val groups = (0 until raw.length()).map(raw::getString)
        if (groups.toSet() == chatNames.keys) return groups
    }
    return listOf("service", "wash", "tow")
}

/**
 * A count of zero or less gives the neutral "open conversation" label instead of a count.
 */
private fun unread(count: Int): String =
    if (count > 0) "Новых сообщений: $count" else "Открыть переписку"

@Composable
fun ChatsPage(vm: CustomerState, open: (String) -> Unit) {
    // Holds the latest `chat-hub` response and starts empty, so the groups first render with
    // default order and names and no rows.
    var hub by remember { mutableStateOf(JSONObject()) }
    var problem by remember { mutableStateOf("") }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on `vm.demo`, so switching demo mode cancels the loop and restarts it at once. Ticks
    // while the screen is not resumed skip the request but keep waiting five seconds.
    LaunchedEffect(vm.demo) {
        while (true) {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                try {
                    hub = vm.partner("chat-hub")
                    problem = ""
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // Earlier hub data is kept on failure, so the page keeps showing the last good
                    // chats under the warning.
                    problem = "Не удалось обновить чаты. Повторим автоматически."
                }
            }
            delay(5_000)
        }
    }
    PageTitle("Чаты", "Все переписки по вашему автомобилю")
    if (problem.isNotEmpty()) Text(problem, color = muted)

    val labels = hub.optJSONObject("chat_labels") ?: JSONObject()
    order(hub).forEach { group ->
        SectionTitle(labels.optString(group, chatNames.getValue(group)))
        when (group) {
            "service" -> {
                // Unlike the other groups, the service unread count comes from `vm.data`, not from
                // the hub response.
                val count = vm.data?.optInt("chat_unread") ?: 0
                ActionCard(
                    "Мастерская Ромашка",
                    unread(count),
                    icon = Icons.Outlined.Build,
                    onClick = { open("service-chat") },
                )
            }
            "wash" -> {
                val washes = hub.rows("washes")
                if (washes.isEmpty()) Text(
                    "Чат автомойки появится после отправки заявки на запись.",
                    color = muted,
                )
                washes.forEach { wash ->
                    ActionCard(
                        wash.optString("name"),
                        unread(wash.optInt("unread")),
                        icon = Icons.Outlined.LocalCarWash,
                        onClick = { open("wash-chat:${wash.optInt("partner_id")}") },
                    )
                }
            }
            "tow" -> {
                val tow = hub.rows("tow")
                if (tow.isEmpty()) Text(
                    "Чат появится, когда на вашу заявку назначат водителя.",
                    color = muted,
                )
                tow.forEach { row ->
                    val status = if (row.optBoolean("active")) {
                        unread(row.optInt("unread"))
                    } else {
                        "История переписки"
                    }
                    ActionCard(
                        row.optString("name"),
                        "Эвакуация №${row.optInt("request_id")} · $status",
                        icon = Icons.Outlined.LocalShipping,
                        onClick = { open("tow-chat:${row.optInt("request_id")}") },
                    )
                }
            }
        }
    }
    CustomerGlassOutlinedButton({ open("chat-settings") }, Modifier.fillMaxWidth()) {
        Text("Настройки чатов")
    }
}

@Composable
fun ChatSettingsPage(vm: CustomerState, embedded: Boolean = false, back: () -> Unit) {
    val groupsState = remember { mutableStateOf(listOf("service", "wash", "tow")) }
    var groups by groupsState
    val labelsState = remember { mutableStateOf(chatNames) }
    var labels by labelsState
    // Starts ready only in demo mode. Otherwise saving stays disabled until preferences load, so a
    // failed load can never overwrite server settings with the defaults.
    var ready by remember { mutableStateOf(vm.demo) }
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    // The name of the group whose editor is open, or empty for none. It is saveable, so the open
    // editor survives recreation.
    val editingState = rememberSaveable { mutableStateOf("") }
    var editing by editingState
    val scope = rememberCoroutineScope()
    LaunchedEffect(Unit) {
        try {
            val data = vm.partner("preferences")
            groups = order(data)
            val saved = data.optJSONObject("chat_labels") ?: JSONObject()
            // Any group missing from the saved names keeps its built-in name, so `labels` always
            // has all three keys.
            labels = chatNames.mapValues { (group, fallback) ->
                saved.optString(group, fallback)
            }
            ready = true
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            vm.setError("Не удалось загрузить настройки чатов")
        }
    }

    // Embedded mode has no page-level back button.
    if (!embedded) CustomerGlassTextButton(back) { Text("Назад") }
    if (embedded) Spacer(Modifier.height(12.dp))
    SectionTitle("Порядок чатов")
    Text("Перетащите за маркер, чтобы изменить порядок", color = muted, fontSize = 13.sp)
    GlassGroup {
        groups.forEachIndexed { index, group ->
            if (index > 0) HorizontalDivider(color = Color(0xFF35424B))
            Surface(
                onClick = { editing = if (editing == group) "" else group },
                color = Color.Transparent,
            ) {
                GroupRow(embedded, group, editingState, labelsState, busyState, groupsState)
            }
            // The editor stays open on the moved group, because `editing` holds its name, not
            // its index.
            if (editing == group) AppCard {
                ChatGroupItemContent(group, labelsState, index, busyState, groupsState)
            }
        }
    }
    Spacer(Modifier.height(if (embedded) 7.dp else 16.dp))
    // Saving needs loaded settings, no request in flight and a non-blank name for every group.
    val valid = ready && !busy && labels.values.all { it.isNotBlank() }
    CustomerGlassButton({
        busy = true
        scope.launch {
            saveChatSettings(vm, back, groupsState, labelsState, busyState)
        }
    },
        modifier = Modifier.fillMaxWidth()
            .padding(horizontal = if (embedded) 8.dp else 0.dp)
            .heightIn(min = 50.dp),
        enabled = valid) {
        Text("Сохранить")
    }
}

@Composable
fun TowCustomerChatPage(vm: CustomerState, id: Int, back: () -> Unit) {
    // State is keyed by `id`, so opening a different tow request starts with empty messages and an
    // empty draft.
    var data by remember(id) { mutableStateOf(JSONObject()) }
    var text by rememberSaveable(id) { mutableStateOf("") }
    // The idempotency key for the next send. It changes on every edit, so retrying an unchanged
    // draft after a failure reuses the same key, while edited text gets a new one.
    var nonce by rememberSaveable(id) { mutableStateOf(UUID.randomUUID().toString()) }
    var sending by remember { mutableStateOf(false) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val scope = rememberCoroutineScope()
    // Fetches the chat, then marks read up to the highest message id and refreshes the app's
    // attention counts. An empty chat gives 0 and skips the read call.
    suspend fun load() {
        data = vm.partner("tow-chats/$id")
        // Mark everything up to the newest message as read.
        val through = data.rows("items").maxOfOrNull { it.optInt("id") } ?: 0
        if (through > 0) {
            vm.partner("tow-chats/$id/read", "POST", JSONObject().put("through_id", through))
        }
        vm.refreshAttention()
    }
    // Polls every five seconds while resumed. Each failed poll reports an error but keeps polling.
    LaunchedEffect(id) {
        while (true) {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                try {
                    load()
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    vm.setError("Не удалось обновить чат эвакуации")
                }
            }
            delay(5_000)
        }
    }
    CustomerGlassTextButton(back) { Text("Назад") }
    PageTitle("Чат с водителем", "Ваша эвакуация №$id")
    if (data.rows("items").isEmpty()) {
        Text("Уточните место подачи и детали эвакуации у назначенного водителя.", color = muted)
    }
    data.rows("items").forEach { row ->
        AppCard {
            Text(
                if (row.optString("sender_kind") == "customer") "Вы" else "Водитель эвакуатора",
                fontWeight = FontWeight.Bold,
                color = crimson,
            )
            Text(row.optString("body"))
            Text(time(row.optString("created_at")), color = muted)
        }
    }
    // The server decides whether the chat accepts new messages. Otherwise the history is shown
    // read-only.
    if (data.optBoolean("writable")) {
        OutlinedTextField(
            text,
            { text = it.take(2_000); nonce = UUID.randomUUID().toString() },
            label = { Text("Сообщение водителю") },
            minLines = 2,
            maxLines = 5,
            modifier = Modifier.fillMaxWidth(),
        )
        CustomerGlassButton({
            sending = true
            // The trimmed text and the key are captured before launching, so typing during the
            // request cannot change what is sent.
            val body = text.trim()
            val idempotency = nonce
            scope.launch {
                runCatching {
                    vm.partner(
                        "tow-chats/$id/messages",
                        "POST",
                        JSONObject().put("body", body).put("idempotency_key", idempotency),
                    )
                    // The draft is cleared and a new key is made only after the server accepts the
                    // message. On failure both are kept for a retry with the same key.
                    text = ""
                    nonce = UUID.randomUUID().toString()
                    runCatching { load() }.onFailure { error ->
                        if (error is CancellationException) throw error
                        vm.setError("Не удалось обновить чат эвакуации")
                    }
                }.onFailure { error ->
                    if (error is CancellationException) throw error
                    vm.setError("Не удалось отправить сообщение. Текст сохранён.")
                }
                sending = false
            }
        }, modifier = Modifier.fillMaxWidth(), enabled = !sending && text.isNotBlank()) {
            Text("Отправить")
        }
    } else {
        Text("После завершения эвакуации переписка доступна для просмотра.", color = muted)
    }
}

@Composable
fun RecoveryCodePage(vm: CustomerState, back: () -> Unit) {
    // Both values use `remember`, not `rememberSaveable`, so the password and the issued code are
    // not written to saved state and are lost when the screen is recreated.
    var password by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    CustomerGlassTextButton(back) { Text("Назад") }
    PageTitle("Восстановление доступа", "Без СМС и платных сервисов")
    Text(
        "Резервный код поможет установить новый пароль, если вы забудете текущий. " +
            "Сохраните его отдельно от телефона. Код действует один раз; " +
            "новый заменяет предыдущий.",
        color = muted,
    )
    // Once a code arrives, the password form is replaced by the code, so each visit issues at most
    // one code.
    if (code.isEmpty()) {
        OutlinedTextField(password, { password = it.take(256) },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            label = { Text("Текущий пароль") },
            modifier = Modifier.fillMaxWidth())
        CustomerGlassButton({
            busy = true
            scope.launch {
                runCatching {
                    code = vm.generateRecoveryCode(password)
                    // The password is cleared right after success so it does not stay in memory
                    // with the code.
                    password = ""
                    vm.setToast("Сохраните новый резервный код")
                }.onFailure { error ->
                    if (error is CancellationException) throw error
                    vm.setError("Неверный пароль или сервис недоступен")
                }
                busy = false
            }
        }, enabled = !busy && password.isNotEmpty() && !vm.demo) {
            Text("Получить резервный код")
        }
    } else {
        AppCard {
            SectionTitle("Ваш резервный код")
            SelectionContainer { Text(code) }
            Text("Код показан только сейчас. Не сообщайте его другим людям, включая сотрудников сервиса.", color = muted)
        }
    }
}

@Composable
fun PasswordRecoveryPage(vm: CustomerState, back: () -> Unit) {
    // Only the phone number is saveable. The code and the passwords are not kept across
    // recreation.
    var phone by rememberSaveable { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    CustomerGlassTextButton(back) { Text("Назад") }
    PageTitle("Забыли пароль?", "Восстановите доступ по резервному коду")
    Field("Телефон", phone, { phone = it.take(20) })
    Field("Резервный код", code, { code = it.take(80) })
    OutlinedTextField(password, { password = it.take(256) }, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), label = { Text("Новый пароль") }, modifier = Modifier.fillMaxWidth())
    OutlinedTextField(confirm, { confirm = it.take(256) }, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), label = { Text("Повторите пароль") }, modifier = Modifier.fillMaxWidth())
    CustomerGlassButton({
        busy = true
        scope.launch {
            runCatching {
                // The reset must succeed before signing in with the new password. Any failure in
                // either step shows one combined message.
                vm.recoverPassword(phone, code, password)
                vm.login(phone, password)
                // The secrets are cleared only on success, so after a failure the user can correct
                // a field without retyping the others.
                password = ""; code = ""
                vm.setToast("Пароль изменён")
                back()
            }.onFailure { error ->
                if (error is CancellationException) throw error
                vm.setError("Проверьте телефон, резервный код и требования к паролю")
            }
            busy = false
        }
    },
        enabled = !busy && customerPhone(phone) != null && code.length >= 16 &&
            password.trim().length >= 12 && password == confirm) {
        Text("Сохранить новый пароль")
    }
    Text("Если резервный код не был сохранён или потерян, сервис поможет восстановить доступ после проверки владельца аккаунта.", color = muted)
    CustomerGlassOutlinedButton({
        // `ACTION_DIAL` opens the dialer with the number filled in but does not place the call, so
        // no call permission is needed.
        context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:+70001234567")))
    }) {
        Text("Позвонить: +7 (000) 123-45-67")
    }
}
