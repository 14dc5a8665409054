package ru.lorromex.client

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CarRental
import androidx.compose.material.icons.outlined.LocalCarWash
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

/**
 * Accepts the three bare names or a prefixed id of one to nine digits with no leading zero, so
 * "rental:7" passes while "rental:0" and "wash-chat:" fail.
 */
internal fun isPartnerTarget(value: String) = value in listOf("wash", "rental", "wash-chats") || Regex("""(?:wash-chat|rental):[1-9][0-9]{0,8}""").matches(value)

/**
 * Branch order matters: preferences and chat-hub answer any method, the catalogue paths answer
 * only GET, any other GET gets an empty list, and every remaining write throws ApiError 400.
 */
internal fun demoPartnerResponse(path: String, method: String) = when {
    path == "preferences" || path == "chat-hub" -> JSONObject().put("chat_groups", JSONArray(listOf("service", "wash", "tow"))).put("chat_labels", JSONObject()).put("washes", JSONArray()).put("tow", JSONArray())
    path == "washes" && method == "GET" -> JSONObject("""{"items":[{"id":1,"name":"ДемоМойка","slug":"demo-wash","address":"Примерный город, Тестовая улица, 1","description":"Автомойка и детейлинг. Уход за кузовом и салоном.","services":[{"id":1,"name":"Мойка кузова"},{"id":2,"name":"Комплексная мойка"},{"id":3,"name":"Химчистка салона"}]}]}""")
    // Every car gets id index + 1 and the same 350_000 kopecks, which is 3500 rubles.
    path == "rental/cars" && method == "GET" -> JSONObject().put("items", JSONArray().apply { listOf("Changan UNI-V" to "Серый", "Changan CS55 Plus" to "Белый", "Changan Eado Plus" to "Белый", "Chery Arrizo 8" to "Чёрный", "Geely Preface" to "Серый").forEachIndexed { i, car -> put(JSONObject().put("id", i + 1).put("name", car.first).put("color", car.second).put("price_from_kopecks", 350_000)) } }).put("consent_text", "Фото паспорта и водительского удостоверения используются сотрудниками аренды для проверки заявки. После закрытия заявки документы удаляются через 30 дней, в резервных копиях — при плановой ротации.").put("consent_version", "rental-documents-v1")
    method == "GET" -> JSONObject("{\"items\":[],\"last_id\":0,\"unread\":0}")
    else -> throw ApiError(400, "Для отправки заявки войдите в аккаунт. В деморежиме заявки не отправляются.")
}

@Composable
internal fun PartnerActions(onWash: () -> Unit, onRental: () -> Unit, washCount: Int = 0) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        // A positive washCount replaces the booking label with a count.
        SquareAction(if (washCount > 0) "Автомойка · $washCount" else "Записаться на мойку", Icons.Outlined.LocalCarWash, false, Modifier.weight(1f), onWash)
        SquareAction("Аренда на время ремонта", Icons.Outlined.CarRental, false, Modifier.weight(1f), onRental)
    }
}

@Composable
internal fun PartnerDate(label: String, value: String, set: (String) -> Unit) {
    val context = LocalContext.current
    // An unparseable value falls back to tomorrow in Tomsk at the current hour with minute zero.
    val value = runCatching { LocalDateTime.parse(value) }.getOrElse { LocalDateTime.now(ZoneId.of("Asia/Tomsk")).plusDays(1).withMinute(0) }
    val open = remember(context, value, set) { {
        // The date picker's zero-based month needs + 1; the time picker opens only after a date is
        // chosen and uses 24-hour mode.
        DatePickerDialog(context, { _, year, month, day ->
            TimePickerDialog(context, { _, hour, minute -> set(LocalDateTime.of(year, month + 1, day, hour, minute).toString()) }, value.hour, value.minute, true).show()
        }, value.year, value.monthValue - 1, value.dayOfMonth).show()
    } }
    CustomerGlassOutlinedButton(open, Modifier.fillMaxWidth()) { Text("$label: ${value.format(DateTimeFormatter.ofPattern("dd.MM.yyyy · HH:mm"))}") }
}

/**
 * Throws on unparseable input, unlike PartnerDate, so callers must pass a valid ISO local
 * date-time.
 */
internal fun instant(value: String) = LocalDateTime.parse(value).atZone(ZoneId.of("Asia/Tomsk")).toOffsetDateTime().toString()
/**
 * Tomorrow at 10:00 exactly, with seconds and nanos cleared.
 */
private fun nextDay() = LocalDateTime.now(ZoneId.of("Asia/Tomsk")).plusDays(1).withHour(10).withMinute(0).withSecond(0).withNano(0).toString()

/**
 * Maps partner-only statuses and hands every other value to status.
 */
private fun partnerStatus(value: String) = when (value) { "requested" -> "Ожидает ответа"; "offered" -> "Предложены условия"; "in_use" -> "Автомобиль у вас"; "draft" -> "Загрузите документы"; else -> status(value) }
