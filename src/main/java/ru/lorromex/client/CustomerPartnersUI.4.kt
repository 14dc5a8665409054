/*
 * A Compose screen for the car-rental flow. The user picks a car and dates, sends a request,
 * uploads document photos, accepts an offer or cancels. RentalPage keeps the catalog and bookings
 * as state loaded through vm.partner. Every button goes through action, which marks the screen
 * busy, shows any failure and usually ends with refresh, so the view follows the server's data.
 * The selected booking id switches between one booking's card and the catalog with the booking
 * list, and a background loop re-reads bookings every five seconds.
 */
package ru.lorromex.client

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CarRental
import androidx.compose.material.icons.outlined.DirectionsCar
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.time.LocalDateTime
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * selectedId opens a booking's card at once, and 0 shows the catalog. back is only called by the
 * top button.
 */
@Composable
fun RentalPage(vm: CustomerState, selectedId: Int = 0, back: () -> Unit) {
    // catalog and bookings use remember, not rememberSaveable, so after recreation they start
    // empty until the first LaunchedEffect reloads them.
    var catalog by remember { mutableStateOf(JSONObject()) }
    var bookings by remember { mutableStateOf(emptyList<JSONObject>()) }
    // 0 means no car is chosen, and the date and consent section stays hidden until a car with a
    // positive id is tapped.
    var selectedCar by rememberSaveable { mutableIntStateOf(0) }
    var selected by rememberSaveable { mutableIntStateOf(selectedId) }
    var start by rememberSaveable { mutableStateOf(nextDay()) }
    // If nextDay() yields T, end defaults to T plus one day. Both are kept as ISO local date-time
    // strings.
    var end by rememberSaveable { mutableStateOf(LocalDateTime.parse(nextDay()).plusDays(1).toString()) }
    var agree by rememberSaveable { mutableStateOf(false) }
    // The key is replaced whenever the car or either date changes, so repeated taps with the same
    // choice pass the same key to requestRental.
    var key by rememberSaveable { mutableStateOf(UUID.randomUUID().toString()) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    // This is saved because the picker result arrives after another activity; the callback reads
    // it to know which document slot was chosen.
    var photoKind by rememberSaveable { mutableStateOf("passport") }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val scope = rememberCoroutineScope()
    // The catalog is read first, so if that call throws, bookings keep their old value.
    suspend fun refresh() {
        catalog = vm.partner("rental/catalog")
        bookings = vm.partner("rental/bookings").rows("items")
    }
    // Runs a request in the background, blocking the buttons and showing its error
    fun action(block: suspend () -> Unit) {
        scope.launch {
            busy = true
            error = ""
            // CancellationException is rethrown so a cancelled scope ends quietly instead of
            // showing an error. finally clears busy on success and on failure alike.
            try { block() } catch (e: CancellationException) { throw e } catch (e: Exception) { error = e.message ?: "" } finally { busy = false }
        }
    }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        uri?.let {
            action {
                vm.uploadDocument(selected, photoKind, it)
                message = "Файл отправлен на проверку"
                refresh()
            }
        }
    }
    // This is the one initial load. Unlike polling, its failure is shown in the error line.
    LaunchedEffect(Unit) { try { refresh() } catch (e: CancellationException) { throw e } catch (e: Exception) { error = e.message ?: "" } }
    // Polls the bookings every 5 s while the screen is at least started
    LaunchedEffect(Unit) {
        while (true) {
            delay(5_000)
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                // Polling only reloads bookings and swallows failures, so a passing network error
                // does not overwrite the visible message. The loop stops when the composable
                // leaves, because delay is cancelled.
                try { bookings = vm.partner("rental/bookings").rows("items") } catch (e: CancellationException) { throw e } catch (e: Exception) { }
            }
        }
    }
    CustomerGlassTextButton(back) { Text("Назад") }
    PageTitle("Автомобиль в аренду", "Продолжайте свои планы, пока машина в ремонте")
    if (error.isNotEmpty()) Text(error, color = Crimson)
    if (message.isNotEmpty()) Text(message, color = Green)
    // If the selected id is not in bookings, for example before the first load, the catalog view
    // is shown instead of a card.
    val current = bookings.firstOrNull { it.optInt("id") == selected }
    if (current != null) { val status = current.optString("status"); AppCard {
        val car = current.optJSONObject("car"); SectionTitle(car?.optString("name").orEmpty())
        Text(partnerStatus(status), color = Green); Text("${time(current.optString("starts_at"))} — ${time(current.optString("ends_at"))}")
        // Photos can only be added while the booking is draft or requested.
        if (status in listOf("draft", "requested")) {
            Text("Фото доступны сотрудникам аренды. Выберите JPEG или PNG до 8 МБ. Паспорт — разворот с фотографией, удостоверение — лицевая сторона.", color = Muted)
            listOf("passport" to "Паспорт", "licence" to "Водительское удостоверение", "licence_back" to "Удостоверение: оборот, необязательно").forEach { (kind, title) ->
                val uploaded = current.rows("documents").any { it.optString("kind") == kind }
                CustomerGlassOutlinedButton({ photoKind = kind; picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }, Modifier.fillMaxWidth(), enabled = !busy) { Text(if (uploaded) "$title ✓" else title) }
            }
            // Only passport and licence are required; licence_back never blocks submission. Submit
            // appears only in draft.
            val ready = listOf("passport", "licence").all { kind -> current.rows("documents").any { it.optString("kind") == kind } }
            if (status == "draft") CustomerGlassButton({ action { vm.submitRentalBooking(selected); message = "Заявка отправлена"; refresh() } }, enabled = !busy && ready) { Text("Отправить заявку") }
        }
        if (status == "offered") {
            // Price is shown from quote_kopecks through money, along with the terms and the expiry
            // time.
            SectionTitle("Предложение проката"); Text("Полная стоимость: ${money(current.optLong("quote_kopecks"))}", fontWeight = FontWeight.Bold); Text(current.optString("terms")); Text("Предложение действует до ${time(current.optString("quote_expires_at"))}", color = Muted)
            CustomerGlassButton({ action { vm.acceptRentalQuote(selected); message = "Условия подтверждены"; refresh() } }, enabled = !busy) { Text("Принять условия") }
        }
        if (status in listOf("confirmed", "in_use", "done")) { Text("Согласованная стоимость: ${money(current.optLong("quote_kopecks"))}"); Text(current.optString("terms")); Text(current.optString("address"), color = Muted) }
        // Cancelling is offered up to and including confirmed, but not once the booking is in_use
        // or done.
        if (status in listOf("draft", "requested", "offered", "confirmed")) CustomerGlassTextButton({ action { vm.cancelRentalBooking(selected); message = "Заявка отменена"; refresh() } }, enabled = !busy) { Text("Отменить заявку") }
        // Any kind other than passport is labelled "удостоверение", so licence and licence_back
        // buttons read the same.
        if (status in listOf("draft", "requested", "cancelled", "done")) { current.rows("documents").forEach { document -> CustomerGlassTextButton({ action { vm.deleteDocument(document.getInt("id")); refresh() } }, enabled = !busy) { Text("Удалить фото: ${if (document.optString("kind") == "passport") "паспорт" else "удостоверение"}") } } }
    }
    // Setting selected to 0 returns to the catalog and list.
    CustomerGlassTextButton({ selected = 0 }) { Text("К автомобилям") } } else {
        // This fixed path is used when the catalog has no hero field.
        PartnerPhoto(catalog.optString("hero", "/api/v1/partner-photos/rental-fleet.png"), "Автопарк")
        Text("От 3 500 ₽ в сутки. Наличие, полная стоимость, залог и условия согласуются до бронирования.", color = Muted)
        // Tapping a car resets consent and the key, so a new choice needs fresh agreement.
        catalog.rows("items").forEach { car ->
            ActionCard(car.optString("name"), "${car.optString("color")} · от ${money(car.optLong("price_from_kopecks"))} / сутки${if (selectedCar == car.optInt("id")) " · выбрано" else ""}", Icons.Outlined.DirectionsCar) { selectedCar = car.optInt("id"); agree = false; key = UUID.randomUUID().toString() }
        }
        if (selectedCar > 0) {
            PartnerDate("Получение", start) { start = it; key = UUID.randomUUID().toString() }
            PartnerDate("Возврат", end) { end = it; key = UUID.randomUUID().toString() }
            Text(catalog.optString("consent_text"), color = Muted)
            // The Checkbox has no handler of its own; the whole row is toggleable, so tapping the
            // text also flips agree.
            Row(Modifier.toggleable(agree, role = Role.Checkbox) { agree = it }, verticalAlignment = Alignment.Top) { Checkbox(agree, null); Text("Согласен на обработку документов для заявки на аренду", Modifier.padding(top = 12.dp)) }
            // selectedCar and the dates stay set after submitting; the new booking shows up in the
            // list through refresh.
            CustomerGlassButton({ action { vm.requestRental(selectedCar, start, end, key); refresh() } }, enabled = agree && !busy) { Text(if (busy) "Отправляем…" else "Отправить заявку на аренду") }
        }
        SectionTitle("Мои заявки на аренду")
        if (bookings.isEmpty()) Text("Ваши заявки и согласованные условия появятся здесь.", color = Muted)
        // Tapping a booking sets selected, which swaps the page to that booking's card.
        bookings.forEach { ActionCard(it.optJSONObject("car")?.optString("name").orEmpty(), partnerStatus(it.optString("status")) + " · " + time(it.optString("starts_at")), Icons.Outlined.CarRental) { selected = it.optInt("id") } }
        // A manual refresh reloads both the catalog and bookings and shows any failure.
        CustomerGlassOutlinedButton({ action { refresh() } }, enabled = !busy) { Text("Обновить") }
    }
}
