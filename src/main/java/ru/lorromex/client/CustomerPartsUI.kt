/*
 * Builds the customer screen for looking up car parts, with two modes chosen by isHistory: a form
 * mode that edits the car's VIN and sends a part search request, and a history mode that lists
 * earlier requests with their offers and labour estimates. All loading, saving and sending goes
 * through CustomerState, whose busy flag disables the action buttons while a call runs. History is
 * drawn from vm.partsData only when vm.partsVehicleId matches this car's id. Prices arrive in
 * kopecks and are shown through partsMoney. demoPartsData builds a sample response with the same
 * fields the history list reads.
 */
package ru.lorromex.client

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import java.text.NumberFormat
import java.util.Locale
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

// Kopecks are rounded up to whole tens of rubles.
fun partsMoney(value: Long): String =
    NumberFormat.getIntegerInstance(Locale("ru", "RU")).format((value + 999) / 1_000 * 10) + " ₽"

/**
 * Accepts exactly 17 characters from upper-case Latin letters without I, O and Q, plus digits.
 * Lower-case input fails, so callers upper-case the text first, as the VIN field does.
 */
fun validVin(value: String) = Regex("[A-HJ-NPR-Z0-9]{17}").matches(value)

/**
 * Returns one quoted request with a requested offer, an analog offer and an available labour
 * estimate only for vehicleId 1. Any other id gets an object whose requests array is empty.
 */
fun demoPartsData(vehicleId: Int): JSONObject {
    val requests = JSONArray()
    if (vehicleId == 1) {
        requests.put(JSONObject()
            .put("id", 1)
            .put("vin", "WBAFR91070C123456")
            .put("description", "Передние тормозные колодки")
            .put("status", "quoted")
            .put("requested_article", "DEMO-001")
            .put("requested_brand", "DEMO")
            .put("labor_estimate", JSONObject()
                .put("available", true)
                .put("title", "Замена тормозных колодок на одной оси")
                .put("price_min_kopecks", 175_000)
                .put("price_max_kopecks", 600_000)
                .put("disclaimer", "Ориентировочная стоимость работ. Точную стоимость можно узнать в сервисе после диагностики."))
            .put("offers", JSONArray()
                .put(JSONObject()
                    .put("id", 1)
                    .put("name", "Комплект передних колодок")
                    .put("brand", "DEMO")
                    .put("article", "DEMO-001")
                    .put("is_requested", true)
                    .put("price_kopecks", 510_000)
                    .put("delivery_days", 1)
                    .put("multiplicity", 1)
                    .put("expired", false))
                .put(JSONObject()
                    .put("id", 2)
                    .put("name", "Колодки — аналог другого бренда")
                    .put("brand", "ANALOG")
                    .put("article", "ALT-002")
                    .put("is_requested", false)
                    .put("price_kopecks", 450_000)
                    .put("delivery_days", 0)
                    .put("multiplicity", 1)
                    .put("expired", false))))
    }
    return JSONObject().put("requests", requests)
}

/**
 * Form fields are kept per car. The history list and the clear action show only in history mode,
 * while the footer note and the chat button always show.
 */
@Composable
fun CustomerPartsPage(
    vm: CustomerState,
    car: JSONObject,
    onChat: () -> Unit,
    onBack: () -> Unit = {},
    isHistory: Boolean = false,
    done: () -> Unit,
) {
    val focus = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    val id = car.getInt("id")
    val carVin = car.optString("vin")
    // Keyed on both id and the stored VIN, so the draft resets to the new value once a saved VIN
    // comes back in car.
    val draftVin = rememberSaveable(id, carVin) { mutableStateOf(carVin) }
    // Article, description and brand are keyed on id only. They survive configuration changes but
    // start empty when another car is opened.
    val article = rememberSaveable(id) { mutableStateOf("") }
    val description = rememberSaveable(id) { mutableStateOf("") }
    val brand = rememberSaveable(id) { mutableStateOf("") }
    // Uses the trimmed description, and otherwise "Запчасть" plus the trimmed article. For
    // example, a blank description with article " X1 " gives "Запчасть X1". If both are blank, the
    // result is empty.
    val preset = description.value.trim().ifBlank { if (article.value.isNotBlank()) "Запчасть ${article.value.trim()}" else "" }
    // A new id is made whenever the article, brand, description or stored VIN changes. Repeated
    // taps on an unchanged form send the same clientRequestId. Because this is a plain remember, a
    // configuration change also produces a fresh id.
    val clientRequestId = androidx.compose.runtime.remember(id, article.value, brand.value, description.value, carVin) { UUID.randomUUID().toString() }
    // Runs on first composition and again whenever the car id changes.
    LaunchedEffect(id) { vm.loadParts(id) }
    CustomerGlassTextButton(onClick = done, content = { Icon(Icons.Default.ArrowBack, null, Modifier.size(20.dp)); Spacer(Modifier.width(4.dp)); Text("Назад") })
    PageTitle(if (isHistory) "История подборов" else "Запчасти для автомобиля", car.getString("name"))
    // Reloads on demand. It is disabled while another call is running.
    CustomerGlassOutlinedButton(onClick = { vm.loadParts(id) }, enabled = !vm.busy, content = { Text("Обновить") })
    if (!isHistory) {
        AppCard {
            Text("VIN автомобиля", style = MaterialTheme.typography.titleMedium)
            // Normalises every edit by stripping whitespace, upper-casing the text and cutting it
            // to 17 characters. For example, "wba fr9" becomes "WBAFR9".
            Field("VIN · 17 символов", draftVin.value, { value -> draftVin.value = value.filterNot(Char::isWhitespace).uppercase().take(17) })
            // The hint stays hidden for an empty field, so a car without a VIN shows no error.
            if (draftVin.value.isNotEmpty() && !validVin(draftVin.value)) Text("17 латинских букв и цифр, без I, O и Q", color = muted)
            // Enabled only for a valid VIN that differs from the one already stored on the car.
            CustomerGlassOutlinedButton(onClick = { vm.saveVin(id, draftVin.value) }, modifier = Modifier.fillMaxWidth(), enabled = !vm.busy && validVin(draftVin.value) && draftVin.value != carVin, content = { Text("Сохранить VIN") })
        }
        AppCard {
            // Demo mode shows a fixed sample text instead of input fields, so no request can be
            // sent from here.
            if (vm.demoMode) {
                Text("Пример ответа сервиса", style = MaterialTheme.typography.titleMedium)
                Text("Так будет выглядеть результат поиска по VIN и артикулу.", color = muted)
                Text("Передние тормозные колодки · DEMO-001", style = MaterialTheme.typography.titleLarge)
                Text("Есть совпадение по артикулу: предложения DEMO и аналогов.", color = green)
                Text("Доставка: от 1 дн. · мин. упаковки: 1 шт.", color = muted)
                Text("Заявка не отправляется. Для запроса в сервис войдите в аккаунт.", color = muted)
            } else {
                Field("Артикул детали или OEM-номер", article.value, { article.value = it }, keyboardType = KeyboardType.Ascii)
                Field("Бренд, если знаете", brand.value, { brand.value = it })
                Field("Что вы хотите найти", description.value, { description.value = it })
                // The early return repeats the enabled check on description. The keyboard is
                // hidden and focus cleared before sending. Brand is trimmed, but article and
                // description go out as typed.
                CustomerGlassButton(onClick = {
                    if (description.value.isBlank()) return@CustomerGlassButton
                    keyboard?.hide(); focus.clearFocus()
                    vm.requestParts(id, description = description.value, key = clientRequestId, article = article.value, brand = brand.value.trim())
                }, enabled = !vm.busy && description.value.isNotBlank(), modifier = Modifier.fillMaxWidth().testTag("send_part_request"), content = { Text("Найти и оценить") })
                HorizontalDivider(Modifier.padding(vertical = 8.dp))
                Text("Точный номер и бренд берём из запчастей на автомобиле — введите вручную только то, что вам уже известно. Лишние спецсимволы сервис уберёт сам.", color = muted)
            }
        }
        CustomerGlassOutlinedButton(onClick = onBack, modifier = Modifier.fillMaxWidth(), content = { Text("Назад") })
    }
    if (isHistory) {
        val confirmClear = androidx.compose.runtime.remember { mutableStateOf(false) }
        // Enabled only when loaded partsData yields a non-empty requests list.
        CustomerGlassOutlinedButton(onClick = { confirmClear.value = true }, enabled = !vm.busy && vm.partsData?.rows("requests")?.isNotEmpty() == true, modifier = Modifier.fillMaxWidth(), content = { Text("Удалить данные") })
        if (confirmClear.value) {
            // Удалить clears the history and closes the dialog. Dismissing the dialog or pressing
            // Отмена only resets the flag.
            AlertDialog(onDismissRequest = { confirmClear.value = false }, confirmButton = { CustomerGlassOutlinedButton(onClick = { vm.clearPartsHistory(id); confirmClear.value = false }, enabled = !vm.busy, content = { Text("Удалить") }) }, dismissButton = { CustomerGlassTextButton(onClick = { confirmClear.value = false }, content = { Text("Отмена") }) }, title = { Text("Удалить запчасти и историю поиска?") }, text = { Text("Будут удалены запросы по запчастям и сохранённые варианты. Сам автомобиль останется в аккаунте.") })
        }
        SectionTitle("Мои подборы")
        // Guards against showing parts data that was loaded for a different car.
        if (vm.partsVehicleId == id) {
            val requests = vm.partsData?.rows("requests")
            // A null list offers a load button and an empty list shows a hint. The loop below runs
            // on orEmpty, so it draws nothing in either case.
            if (requests == null) CustomerGlassOutlinedButton(onClick = { vm.loadParts(id) }, enabled = !vm.busy, content = { Text("Загрузить историю") })
            else if (requests.isEmpty()) Text("Запросов ещё нет. После отправки здесь сразу появится номер и статус запроса.", color = muted)
            requests.orEmpty().forEach { part ->
                AppCard {
                    // This label is printed for every request, whatever its status.
                    Text("Запрос №${part.optInt("id")} · принят сервисом", color = green)
                    // The time line is skipped when created_at is missing or blank.
                    part.optString("created_at").takeIf(String::isNotBlank)?.let { Text(time(it), color = muted) }
                    Text(part.getString("description"), style = MaterialTheme.typography.titleMedium)
                    Text("VIN: ${part.optString("vin")}", color = muted)
                    // A "vehicle_changed" request hides every offer price below.
                    val locked = part.optString("status") == "vehicle_changed"
                    // Any status other than the three listed, "new" included, falls through to the
                    // generic "received" text.
                    Text(when (part.optString("status")) {
                        "vehicle_changed" -> "VIN изменён. Отправьте новый запрос."
                        "no_offers" -> "По проверенному артикулу пока нет предложений. Сервис уточняет варианты."
                        "quoted" -> "Предложения готовы"
                        else -> "Запрос получен. Специалист подбирает детали по VIN."
                    }, color = muted)
                    // Adds an extra note when a quoted request carries no offers.
                    if (part.optString("status") == "quoted" && part.rows("offers").isEmpty()) Text("По проверенному артикулу пока нет предложений в наличии.", color = muted)
                    // Falls back to search_article when requested_article is blank.
                    val requestedArticle = part.optString("requested_article").ifBlank { part.optString("search_article") }
                    if (requestedArticle.isNotBlank()) {
                        SectionTitle("Запрошенная деталь")
                        Text("${part.optString("requested_brand")} · $requestedArticle", color = muted)
                        // An offer without is_requested counts as the requested one. The note
                        // appears only when every offer is explicitly marked as not requested, or
                        // when there are no offers.
                        if (part.rows("offers").none { it.optBoolean("is_requested", true) }) Text(if (part.optString("status") == "new") "Ожидает подбора" else "Нет доступного предложения по запрошенному артикулу", color = muted)
                    }
                    // Makes the analog heading print once, just before the first offer marked
                    // is_requested false. With the demo data, it appears between offer 1 and offer
                    // 2.
                    var analogMessageShown = false
                    part.rows("offers").forEach { offer ->
                        if (!offer.optBoolean("is_requested", true) && !analogMessageShown) {
                            analogMessageShown = true
                            SectionTitle("Аналоги других брендов")
                            Text("Аналоги указаны в каталоге. Применимость подтвердит сервис перед заказом.", color = muted)
                        }
                        HorizontalDivider(Modifier.padding(vertical = 8.dp))
                        Text(offer.optString("name"))
                        Text("${offer.optString("brand")} · ${offer.optString("article")}", color = muted)
                        // A price shows unless the offer is expired or the request is locked, and
                        // a missing expired flag counts as false. For example, 450_000 kopecks
                        // gives (450_000 + 999) / 1_000 * 10 = 4500, shown as "4 500 ₽ / шт.".
                        if (!offer.optBoolean("expired") && !locked) Text("${partsMoney(offer.getLong("price_kopecks"))} / шт.", style = MaterialTheme.typography.titleLarge) else Text("Цена требует обновления", color = muted)
                        // A missing multiplicity is shown as 1.
                        Text("Доставка: ${offer.optInt("delivery_days")} дн. · кратность ${offer.optInt("multiplicity", 1)} шт.", color = muted)
                    }
                    // The block is optional. The price range shows only when available is true,
                    // while the disclaimer prints in either case. The demo range of 175_000 to
                    // 600_000 kopecks reads "1 750 ₽ — 6 000 ₽".
                    part.optJSONObject("labor_estimate")?.let { labor ->
                        HorizontalDivider(Modifier.padding(vertical = 8.dp))
                        if (labor.optBoolean("available")) {
                            Text("Ориентировочная стоимость работ", style = MaterialTheme.typography.titleMedium)
                            Text(labor.optString("title"), color = muted)
                            Text("${partsMoney(labor.getLong("price_min_kopecks"))} — ${partsMoney(labor.getLong("price_max_kopecks"))}", style = MaterialTheme.typography.titleLarge)
                        }
                        Text(labor.optString("disclaimer"), color = muted)
                    }
                    // Only quoted requests offer a refresh, and it passes the request's own id
                    // rather than the car id.
                    if (part.optString("status") == "quoted") CustomerGlassOutlinedButton({ vm.refreshParts(part.getInt("id")) }, Modifier.fillMaxWidth(), !vm.busy) { Text("Обновить предложение") }
                }
            }
        }
    }
    // This note is shown in both modes, under the form or under the history list.
    Text("Цена за единицу. Наличие и срок доставки подтвердит сервис перед заказом.", color = muted)
    CustomerGlassOutlinedButton(onClick = onChat, modifier = Modifier.fillMaxWidth(), content = { Text("Задать вопрос") })
}
