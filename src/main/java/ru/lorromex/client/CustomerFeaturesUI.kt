/*
 * The screens of the jobs CustomerState offers beside the chats and partners: repair requests and
 * their detail, booking a slot, ordering a tow, notifications, the garage with its history, family
 * access and settings. Each reads the customer payload (vm.data) or the open detail and writes
 * through vm.feature, so demo mode runs them on local data.
 */
package ru.lorromex.client

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Build
import androidx.compose.material.icons.outlined.DirectionsCar
import androidx.compose.material.icons.outlined.LocalShipping
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.time.LocalDate
import org.json.JSONObject
import ru.lorromex.ui.AppUpdates
import ru.lorromex.ui.GeoMapSection
import ru.lorromex.ui.GeographyMarkPresence

@Composable
fun RequestsPage(vm: CustomerState, back: () -> Unit, open: (Int) -> Unit) {
    CustomerGlassTextButton(back) { Text("Назад") }
    PageTitle("Заявки", "Ремонт, обслуживание и эвакуация")
    val requests = vm.data?.rows("requests").orEmpty()
    if (requests.isEmpty()) Text("Заявок пока нет", color = muted)
    requests.forEach { request ->
        ActionCard(
            "№${request.optInt("id")} · ${request.optString("description")}",
            status(request.optString("status")) + request.optString("staff_note").takeIf(String::isNotBlank)?.let { " · $it" }.orEmpty(),
            if (request.optString("kind") == "tow") Icons.Outlined.LocalShipping else Icons.Outlined.Build,
        ) { open(request.optInt("id")) }
    }
}

@Composable
fun RequestDetailPage(vm: CustomerState, back: () -> Unit) {
    val context = LocalContext.current
    var message by remember { mutableStateOf("") }
    var slotId by remember { mutableIntStateOf(0) }
    val id = vm.detailId
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) vm.upload(id, uri, context.contentResolver.getType(uri) ?: "application/octet-stream", displayName(context, uri))
    }
    CustomerGlassTextButton(back) { Text("Назад") }
    val detail = vm.detail
    if (detail == null) {
        Text(if (vm.busy) "Загружаем заявку…" else "Заявка недоступна", color = muted)
        return
    }
    val request = detail.optJSONObject("request") ?: vm.data?.rows("requests")?.firstOrNull { it.optInt("id") == id } ?: JSONObject()
    PageTitle("Заявка №$id", request.optString("description"))
    Text(status(request.optString("status")), color = green)
    request.optString("staff_note").takeIf(String::isNotBlank)?.let { Text(it, color = muted) }
    detail.optJSONObject("progress")?.takeIf { it.optString("stage").isNotEmpty() }?.let { progress ->
        AppCard {
            SectionTitle("Ход работ")
            DefinitionRow("Этап", progress.optString("stage"))
            Text(progress.optString("note"))
        }
    }
    if (request.optString("kind") == "tow") {
        SectionTitle("Эвакуатор")
        GeoMapSection(request.optString("origin"), request.optString("destination"), detail.optJSONObject("origin"), vm::geo)
        detail.optJSONObject("tracking")?.let { tracking ->
            GeographyMarkPresence(tracking, { vm.setNotice("Эвакуатор отмечен на карте") }, vm::setError)
        }
        CustomerGlassOutlinedButton({ }, Modifier.fillMaxWidth(), enabled = false) { Text(money(request.optLong("price_kopecks"))) }
    }
    detail.rows("events").forEach { event -> Text("${time(event.optString("created_at"))} · ${event.optString("note")}", color = muted) }
    detail.rows("estimates").forEach { estimate ->
        AppCard {
            SectionTitle(estimate.optString("title"))
            estimate.rows("lines").forEach { line -> DefinitionRow("${line.optString("name")} × ${line.optInt("quantity")}", money(line.optLong("unit_kopecks") * line.optInt("quantity"))) }
            DefinitionRow("Итого", money(estimate.optLong("total_kopecks")))
            Text(status(estimate.optString("status")), color = muted)
            if (estimate.optString("status") == "pending") Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                CustomerGlassButton({ vm.feature("estimates/${estimate.optInt("id")}", JSONObject().put("decision", "approved"), "Смета согласована") }, enabled = !vm.busy) { Text("Согласовать") }
                CustomerGlassOutlinedButton({ vm.feature("estimates/${estimate.optInt("id")}", JSONObject().put("decision", "declined"), "Смета отклонена") }, enabled = !vm.busy) { Text("Отклонить") }
            }
        }
    }
    SectionTitle("Сообщения")
    detail.rows("messages").forEach { ChatMessageItem(it, vm) }
    AppTextField(message, { message = it.take(2000) }, "Сообщение по заявке", Modifier.fillMaxWidth())
    CustomerGlassButton({
        vm.feature("requests/$id/messages", JSONObject().put("body", message.trim()), "Сообщение отправлено") { message = "" }
    }, Modifier.fillMaxWidth(), enabled = !vm.busy && message.isNotBlank()) { Text("Отправить") }
    SectionTitle("Материалы")
    detail.rows("attachments").forEach { item ->
        val thumbnail by produceState<Bitmap?>(null, item.optString("id")) { value = runCatching { vm.photoThumbnail(item) }.getOrNull() }
        thumbnail?.let { Image(it.asImageBitmap(), item.optString("name"), Modifier.size(96.dp)) }
        CustomerGlassTextButton({ vm.openMedia(item) }) { Text(item.optString("name")) }
    }
    CustomerGlassOutlinedButton({ picker.launch("*/*") }, Modifier.fillMaxWidth(), enabled = !vm.busy) { Text("Добавить файл") }
    SectionTitle("Перенести запись")
    LaunchedEffect(id) { vm.loadSlots() }
    SlotChoice(vm.slots, slotId) { slotId = it }
    CustomerGlassOutlinedButton({
        vm.feature("requests/$id/reschedule", JSONObject().put("slot_id", slotId), "Запись перенесена")
    }, Modifier.fillMaxWidth(), enabled = !vm.busy && slotId > 0) { Text("Перенести на выбранное время") }
}

private fun displayName(context: Context, uri: Uri): String =
    context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) cursor.getString(0) else null
    } ?: uri.lastPathSegment ?: "file"

@Composable
private fun SlotChoice(slots: List<JSONObject>, selected: Int, choose: (Int) -> Unit) {
    if (slots.isEmpty()) Text("Свободного времени пока нет", color = muted)
    slots.forEach { slot ->
        FilterChip(slot.optInt("id") == selected, { choose(slot.optInt("id")) }, { Text("${time(slot.optString("starts_at"))} · ${slot.optString("bay")}") })
    }
}

@Composable
private fun VehicleChips(vm: CustomerState, selected: Int, choose: (Int) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        vm.data?.rows("vehicles").orEmpty().forEach { car ->
            FilterChip(car.optInt("id") == selected, { choose(car.optInt("id")) }, { Text(car.optString("name")) })
        }
    }
}

@Composable
fun BookingPage(vm: CustomerState, back: () -> Unit) {
    var slotId by remember { mutableIntStateOf(0) }
    var vehicleId by remember { mutableIntStateOf(vm.data?.rows("vehicles")?.firstOrNull()?.optInt("id") ?: 0) }
    var description by remember { mutableStateOf("") }
    LaunchedEffect(Unit) { vm.loadSlots() }
    CustomerGlassTextButton(back) { Text("Назад") }
    PageTitle("Запись на сервис", "Выберите автомобиль и время")
    VehicleChips(vm, vehicleId) { vehicleId = it }
    SlotChoice(vm.slots, slotId) { slotId = it }
    Field("Что нужно сделать", description, { description = it.take(1000) })
    if (slotId == 0) Text("Выберите время записи", color = muted)
    CustomerGlassButton({
        vm.feature("bookings", JSONObject().put("slot_id", slotId).put("vehicle_id", vehicleId).put("description", description.trim()), "Вы записаны") { back() }
    }, Modifier.fillMaxWidth(), enabled = !vm.busy && slotId > 0 && vehicleId > 0) { Text("Записаться") }
}

@Composable
fun TowPage(vm: CustomerState, back: () -> Unit) {
    var origin by remember { mutableStateOf("") }
    var destination by remember { mutableStateOf("") }
    var vehicleId by remember { mutableIntStateOf(vm.data?.rows("vehicles")?.firstOrNull()?.optInt("id") ?: 0) }
    CustomerGlassTextButton(back) { Text("Назад") }
    PageTitle("Эвакуатор", "Доставим автомобиль в сервис")
    VehicleChips(vm, vehicleId) { vehicleId = it }
    Field("Откуда забрать", origin, { origin = it.take(300) })
    Field("Куда доставить", destination, { destination = it.take(300) })
    CustomerGlassButton({
        vm.feature("tow", JSONObject().put("origin", origin.trim()).put("destination", destination.trim()).put("vehicle_id", vehicleId).put("description", "Эвакуация автомобиля"), "Эвакуатор заказан") { back() }
    }, Modifier.fillMaxWidth(), enabled = !vm.busy && origin.isNotBlank() && destination.isNotBlank() && vehicleId > 0) { Text("Заказать эвакуатор") }
}

/** A notification that points at a request opens it; one about a chat message opens the chat. */
@Composable
fun NotificationsPage(vm: CustomerState, back: () -> Unit, open: (String) -> Unit) {
    CustomerGlassTextButton(back) { Text("Назад") }
    PageTitle("Уведомления", "Заявки, сообщения и напоминания")
    vm.data?.rows("notifications").orEmpty().forEach { item ->
        ActionCard(item.optString("title") + if (item.optBoolean("read")) "" else " · новое", item.optString("body") + "\n" + time(item.optString("created_at")), Icons.Outlined.Notifications) {
            // The target opens after the read mark is saved: openRequest's operation would cancel it.
            val target = {
                when {
                    item.has("request_id") -> { vm.openRequest(item.optInt("request_id")); open("request:${item.optInt("request_id")}") }
                    item.has("chat_message_id") -> open("service-chat")
                }
            }
            if (!item.optBoolean("read")) vm.feature("notifications/${item.optInt("id")}", JSONObject().put("read", true), "Отмечено прочитанным") { target() } else target()
        }
    }
}

@Composable
fun VehiclePicture(name: String) {
    val artwork = vehicleArtwork(name)
    val modifier = Modifier.fillMaxWidth().height(140.dp)
    if (artwork != null) Image(painterResource(artwork), name, modifier) else GeneratedVehiclePhoto(name, modifier)
}

@Composable
fun GaragePage(vm: CustomerState, back: () -> Unit) {
    val data = vm.data ?: return
    var title by remember { mutableStateOf("") }
    var amount by remember { mutableStateOf("") }
    CustomerGlassTextButton(back) { Text("Назад") }
    PageTitle("Гараж", "Автомобили и их история")
    data.rows("vehicles").forEach { car ->
        AppCard {
            VehiclePicture(car.optString("name"))
            SectionTitle(car.optString("name"))
            Text("${car.optString("plate")} · ${car.optInt("mileage")} км · VIN ${car.optString("vin")}", color = muted)
        }
    }
    VehicleHistory(data)
    data.optJSONObject("loyalty")?.let { loyalty ->
        AppCard {
            SectionTitle("Бонусы: ${loyalty.optInt("balance")}")
            loyalty.rows("entries").forEach { Text("${it.optInt("points")} · ${it.optString("reason")}", color = muted) }
        }
    }
    data.rows("offers").forEach { offer ->
        AppCard {
            SectionTitle(offer.optString("title"))
            Text(offer.optString("description"))
            Text("До ${offer.optString("ends_on")}", color = muted)
        }
    }
    SectionTitle("Расходы")
    data.rows("expenses").forEach { DefinitionRow("${it.optString("spent_on")} · ${it.optString("title")}", money(it.optLong("amount_kopecks"))) }
    Field("На что потратили", title, { title = it.take(200) })
    Field("Сумма, ₽", amount, { amount = it.filter(Char::isDigit).take(9) })
    val vehicleId = data.rows("vehicles").firstOrNull()?.optInt("id") ?: 0
    CustomerGlassOutlinedButton({
        vm.feature(
            "expenses",
            JSONObject().put("vehicle_id", vehicleId).put("title", title.trim()).put("category", "other")
                .put("amount_kopecks", amount.toLong() * 100).put("spent_on", LocalDate.now().toString()),
            "Расход добавлен",
        ) { title = ""; amount = "" }
    }, Modifier.fillMaxWidth(), enabled = !vm.busy && title.isNotBlank() && amount.isNotEmpty()) { Text("Добавить расход") }
}

/** Service records with their lines and totals, then reminders and recommendations. */
@Composable
private fun VehicleHistory(data: JSONObject) {
    data.rows("records").forEach { record ->
        AppCard {
            SectionTitle(record.optString("title"))
            Text("${record.optString("serviced_on")} · ${record.optInt("mileage")} км", color = muted)
            (record.rows("work") + record.rows("parts")).forEach { line ->
                DefinitionRow("${line.optString("name")} × ${line.optInt("quantity")}", money(line.optLong("unit_kopecks") * line.optInt("quantity")))
            }
            DefinitionRow("Итого", money(record.optLong("total_kopecks")))
            record.optString("recommendations").takeIf(String::isNotBlank)?.let { Text(it, color = muted) }
        }
    }
    data.rows("reminders").forEach { reminder ->
        DefinitionRow(reminder.optString("title"), if (reminder.optBoolean("completed")) "выполнено" else "до ${reminder.optString("due_on")} · ${reminder.optInt("due_mileage")} км")
    }
    data.rows("recommendations").forEach { item ->
        DefinitionRow(item.optString("title"), item.optString("note"))
    }
}

@Composable
fun FamilyPage(vm: CustomerState, back: () -> Unit) {
    val data = vm.data ?: return
    CustomerGlassTextButton(back) { Text("Назад") }
    PageTitle("Семейный доступ", "Автомобиль для близких")
    data.rows("vehicles").forEach { car ->
        val phone = remember { mutableStateOf("") }
        val confirm = remember { mutableStateOf(false) }
        AppCard {
            SectionTitle(car.optString("name"))
            data.rows("shares").filter { it.optInt("vehicle_id") == car.optInt("id") }.forEach { share ->
                DefinitionRow(share.optString("name"), share.optString("phone"))
                CustomerGlassTextButton({
                    vm.feature("vehicles/${car.optInt("id")}/shares/${share.optInt("id")}", JSONObject(), "Доступ закрыт", "DELETE")
                }, enabled = !vm.busy) { Text("Закрыть доступ") }
            }
            Field("Телефон члена семьи", phone.value, { phone.value = it.take(20); confirm.value = false })
            val digits = customerPhone(phone.value)?.drop(1)
            if (phone.value.isNotEmpty() && digits == null) Text("Укажите телефон в формате +7 999 123-45-67", color = crimson)
            if (digits != null) FamilyShareButton(vm, car.optInt("id"), digits, phone, confirm).content()
        }
    }
    data.rows("shared_vehicles").forEach { car ->
        ActionCard(car.optString("name"), "Доступен вам · ${car.optString("plate")}", Icons.Outlined.DirectionsCar) { vm.openShared(car.optInt("id")) }
    }
    vm.shared?.let { shared ->
        AppCard {
            val car = shared.optJSONObject("vehicle") ?: JSONObject()
            VehiclePicture(car.optString("name"))
            SectionTitle(car.optString("name"))
            Text("${car.optString("plate")} · ${car.optInt("mileage")} км", color = muted)
        }
        VehicleHistory(shared)
    }
}

@Composable
fun SettingsPage(vm: CustomerState, alerts: AlertsPermission, back: () -> Unit, open: (String) -> Unit) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val (asked, page, status, permission) = alerts
    DisposableEffect(owner) { AlertsResumeEffect(owner, vm, page.intValue, asked, status)(this) as DisposableEffectResult }
    LaunchedEffect(vm.alertsStatus) { status.value = vm.alertsStatus }
    CustomerGlassTextButton(back) { Text("Назад") }
    PageTitle("Настройки", "Уведомления, доступ и обновления")
    AppCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Уведомления", Modifier.weight(1f))
            Switch(vm.alertsEnabled, { on ->
                if (!on) vm.disableAlerts()
                else if (android.os.Build.VERSION.SDK_INT >= 33) permission.launch(android.Manifest.permission.POST_NOTIFICATIONS)
                else vm.enableAlerts()
            })
        }
        (status.value as String).takeIf(String::isNotEmpty)?.let { Text(it, color = muted) }
    }
    ActionCard("Резервный код", "Для восстановления пароля", Icons.Outlined.Build) { open("recovery-code") }
    ActionCard("Чаты", "Порядок и названия", Icons.Outlined.Build) { open("chat-settings") }
    ActionCard("Обновления приложения", "Проверка и установка", Icons.Outlined.Build) { AppUpdates.settings(context) }
    // Back to the home route first, so the next sign-in opens the home screen, not this page.
    CustomerGlassButton({ back(); vm.logout() }, Modifier.fillMaxWidth()) { Text("Выйти") }
}

/**
 * The notification permission request, with the asked flag and the alerts status that its answer
 * writes. The shell holds it, so that it asks once after sign-in and the settings switch again.
 */
data class AlertsPermission(val asked: MutableState<Any?>, val page: MutableIntState, val status: MutableState<Any?>, val launcher: ActivityResultLauncher<String>)

@Composable
fun rememberAlertsPermission(vm: CustomerState): AlertsPermission {
    val context = LocalContext.current
    val asked = remember { mutableStateOf<Any?>(CustomerAlerts.permissionAsked(context)) }
    val status = remember { mutableStateOf<Any?>(vm.alertsStatus) }
    val page = remember { mutableIntStateOf(0) }
    val permissionResult = AlertsPermissionCallback(vm, context, asked, page, status)
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { permissionResult(it) }
    return AlertsPermission(asked, page, status, permission)
}

/** The answer to the notification permission request: alerts go on only when it is granted. */
internal fun onAlertsPermissionResult(
    vm: CustomerState,
    context: Context,
    asked: MutableState<Any?>,
    page: MutableIntState,
    status: MutableState<Any?>,
    granted: Boolean,
): Any? {
    CustomerAlerts.markPermissionAsked(context)
    asked.value = true
    if (granted) vm.enableAlerts() else status.value = "Разрешите показ уведомлений в настройках Android"
    return Unit
}

/** While the settings page is shown, each return to it checks the alerts again. */
internal fun observeAlertsOnResume(
    owner: LifecycleOwner,
    vm: CustomerState,
    page: Int,
    asked: MutableState<Any?>,
    status: MutableState<Any?>,
    scope: DisposableEffectScope,
): Any? {
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            vm.ensureAlerts()
            status.value = vm.alertsStatus
        }
    }
    owner.lifecycle.addObserver(observer)
    return FeaturePageObserverDisposer(owner, observer)
}
