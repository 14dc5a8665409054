/*
 * Sends customer requests to the server's /api/v1 endpoints and parses the replies. JSON calls go
 * from api through CustomerSignIn.authorized into rawApi, and binary calls go through transfer the
 * same way, so both send the token the wrapper passes to the lambda as a Bearer header. Any status
 * outside 200..299 becomes an ApiError with a Russian message for the user. Binary replies are
 * capped by readBytesBounded. demoData builds a sample customer profile whose dates are relative
 * to today.
 */
package ru.lorromex.client

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

const val SERVER = "https://autoservice.example"
var customerApiOverride: (suspend (String, String?, String, JSONObject?) -> JSONObject)? = null

fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
/**
 * Returns an empty list when the key is missing or holds no array, so callers can loop without
 * null checks; an element that is not an object still throws.
 */
fun JSONObject.rows(key: String): List<JSONObject> = optJSONArray(key)?.objects().orEmpty()
suspend fun api(path: String, token: String, method: String = "GET", body: JSONObject? = null): JSONObject =
    CustomerSignIn.authorized(token) { active -> rawApi(path, active, method, body) }
suspend fun rawApi(path: String, token: String?, method: String = "GET", body: JSONObject? = null): JSONObject =
    withContext(Dispatchers.IO) {
        // The override is read here but the request always goes to the server.
        customerApiOverride
        val connection = (URL("$SERVER/api/v1/$path").openConnection() as HttpURLConnection).apply {
            // Redirects are not followed, so a 3xx reply falls outside 200..299 and ends in the
            // generic server-unavailable message.
            connectTimeout = 12000; readTimeout = 15000; instanceFollowRedirects = false
            requestMethod = method
            setRequestProperty("Accept", "application/json")
            if (token != null) setRequestProperty("Authorization", "Bearer $token")
        }
        // The finally block disconnects after a success and after an ApiError alike.
        try {
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // Kotlin's toByteArray encodes as UTF-8, which matches the charset declared in
                // Content-Type.
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val code = connection.responseCode
            if (code !in 200..299) {
                val text = connection.errorStream?.bufferedReader()?.use { it.readText() }
                // A missing or non-JSON error body makes JSONObject throw, and runCatching turns
                // that into null; only the 409 branch uses the server's detail text.
                val detail = runCatching { JSONObject(text ?: "").opt("detail") as? String }.getOrNull()
                val friendly = when (code) {
                    401 -> "Войдите снова: проверьте телефон и пароль."
                    404 -> "Раздел пока недоступен на сервере."
                    409 -> detail ?: "Данные изменились. Обновите экран."
                    422 -> "Проверьте заполненные поля и выбранное время."
                    429 -> "Слишком много попыток. Попробуйте позже."
                    else -> "Сервер временно недоступен. Попробуйте позже."
                }
                throw ApiError(code, friendly)
            }
            // The success body must be a JSON object; an array or an empty body throws
            // JSONException.
            connection.inputStream.bufferedReader().use { JSONObject(it.readText()) }
        } finally { connection.disconnect() }
    }
fun InputStream.readBytesBounded(limit: Int): ByteArray {
    val out = ByteArrayOutputStream(); val buffer = ByteArray(8192)
    while (true) { val count = read(buffer); if (count < 0) break
        // The size is checked before writing, so exactly limit bytes pass and one more byte
        // throws. With 22_020_096, integer division gives 22020096 / 1048576 = 21 for the message.
        if (out.size() + count > limit) throw IllegalArgumentException("Размер файла не должен превышать ${limit / 1_048_576} МБ")
        out.write(buffer, 0, count)
    }
    return out.toByteArray()
}
internal suspend fun transfer(path: String, token: String, method: String = "GET", body: ByteArray? = null, mime: String? = null): ByteArray =
    CustomerSignIn.authorized(token) { active ->
    withContext(Dispatchers.IO) {
        val c = (URL("$SERVER/api/v1/$path").openConnection() as HttpURLConnection).apply {
            requestMethod = method; connectTimeout = 15000; readTimeout = 45000; instanceFollowRedirects = false
            setRequestProperty("Authorization", "Bearer $active")
        }
        try {
            // Fixed-length streaming sends Content-Length and keeps HttpURLConnection from
            // buffering the whole upload in memory.
            if (body != null) { c.doOutput = true; c.setRequestProperty("Content-Type", mime); c.setFixedLengthStreamingMode(body.size); c.outputStream.use { it.write(body) } }
            val code = c.responseCode; if (code !in 200..299) throw ApiError(code, when (code) { 401 -> "Войдите снова"; 413 -> "Файл слишком большой"; 415 -> "Тип файла не поддерживается"; else -> "Материал недоступен. Обновите заявку" })
            // A download over this bound fails with IllegalArgumentException rather than ApiError,
            // so callers must handle both.
            c.inputStream.use { it.readBytesBounded(22_020_096) }
        } finally { c.disconnect() }
    }
}

/**
 * Dates come from LocalDate.now(), so the record is always five months old and the reminder is
 * always due in 14 days. The total matches its lines: 150000 + 6 × 110000 + 120000 = 930000
 * kopecks.
 */
fun demoData(): JSONObject = JSONObject().put("name", "Александр").put("phone", "+79990000000")
    .put("vehicles", JSONArray().put(JSONObject().put("id", 1).put("name", "BMW 5 серии").put("plate", "А123АА 70").put("vin", "WBAFR91070C123456").put("mileage", 148200)))
    .put("requests", JSONArray()).put("records", JSONArray().put(JSONObject().put("id", 1).put("vehicle_id", 1).put("title", "Замена масла и фильтров").put("serviced_on", LocalDate.now().minusMonths(5).toString()).put("mileage", 140000)
        .put("work", JSONArray().put(JSONObject().put("name", "Замена масла двигателя").put("quantity", 1).put("unit_kopecks", 150000)))
        .put("parts", JSONArray().put(JSONObject().put("name", "Моторное масло, 1 л").put("quantity", 6).put("unit_kopecks", 110000)).put(JSONObject().put("name", "Масляный фильтр").put("quantity", 1).put("unit_kopecks", 120000)))
        .put("total_kopecks", 930000).put("recommendations", "Обновить масло через 10 000 км или по сроку, согласованному с мастером. Проверить передние тормозные колодки.")))
    .put("reminders", JSONArray().put(JSONObject().put("id", 1).put("vehicle_id", 1).put("title", "Масло двигателя").put("due_on", LocalDate.now().plusDays(14).toString()).put("due_mileage", 150000).put("completed", false).put("due", false)))
