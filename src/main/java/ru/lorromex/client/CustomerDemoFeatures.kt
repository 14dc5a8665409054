/*
 * Builds and changes an in-memory JSON object that stands in for server data in demo mode.
 * addDemoFeatures seeds it with one repair request and one tow request, booking slots, per-request
 * details, and customer lists. demoDetail reads or lazily creates the detail record for a request
 * id. demoFeature applies write paths to that same object, so later reads see the changes. Every
 * function mutates the caller's JSONObject in place, and timestamps are computed from the current
 * clock.
 */
package ru.lorromex.client

import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZonedDateTime
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/**
 * Overwrites these top-level keys on each call. Request 100 and tow 101 both use vehicle 1, and
 * their details are stored under the string key "100".
 */
internal fun addDemoFeatures(data: JSONObject) {
    data.put("customer_id", 1)
    val request = JSONObject().put("id", 100).put("vehicle_id", 1).put("kind", "repair").put("status", "in_progress").put("repair_stage", "diagnostics").put("description", "Диагностика тормозной системы").put("staff_note", "Ждём согласования сметы")
    val tow = JSONObject().put("id", 101).put("vehicle_id", 1).put("kind", "tow").put("status", "in_progress").put("description", "Доставка автомобиля в сервис").put("origin", "Садовая, 1").put("destination", "Полевая, 2").put("price_kopecks", 250000)
    data.put("requests", JSONArray().put(request).put(tow))
    val slots = JSONArray()
    // Produces three slots, one to three days from now, each running 10:00 to 11:00 at the current
    // offset. For example, index 2 starts the day after tomorrow at 10:00, keeping the current
    // seconds and nanos.
    for (index in 1..3) {
        slots.put(JSONObject().put("id", index).put("bay", "Сервисный пост 1").put("starts_at", OffsetDateTime.now().plusDays(index.toLong()).withHour(10).withMinute(0).toString()).put("ends_at", OffsetDateTime.now().plusDays(index.toLong()).withHour(11).withMinute(0).toString()))
    }
    data.put("slots", slots)
    val detail = JSONObject()
        .put("request", request)
        .put("progress", JSONObject().put("stage", "diagnostics").put("version", 2).put("note", "Нужна замена передних колодок"))
        .put("events", JSONArray().put(JSONObject().put("id", 1).put("stage", "accepted").put("note", "Автомобиль принят").put("created_at", OffsetDateTime.now().minusHours(2).toString())).put(JSONObject().put("id", 2).put("stage", "diagnostics").put("note", "Проверили тормоза").put("created_at", OffsetDateTime.now().minusHours(1).toString())))
        .put("estimates", JSONArray().put(JSONObject().put("id", 1000).put("revision", 1).put("additional", false).put("title", "Замена передних тормозных колодок").put("status", "pending").put("total_kopecks", 850000).put("lines", JSONArray().put(JSONObject().put("name", "Работа по замене").put("quantity", 1).put("unit_kopecks", 250000)).put(JSONObject().put("name", "Комплект тормозных колодок").put("quantity", 1).put("unit_kopecks", 600000)))))
        .put("messages", JSONArray().put(JSONObject().put("id", 1).put("sender_kind", "service").put("body", "Добрый день! Подготовили смету. Посмотрите её и подтвердите удобным способом в приложении.").put("created_at", OffsetDateTime.now().toString())))
        .put("attachments", JSONArray().put(JSONObject().put("id", "demo-photo").put("name", "Фото изношенных колодок.jpg").put("mime", "image/jpeg").put("size", 128000).put("purpose", "photo")))
    data.put("details", JSONObject().put("100", detail))
    data.put("recommendations", JSONArray()
        .put(JSONObject().put("id", 1).put("vehicle_id", 1).put("title", "Передние тормозные колодки").put("note", "Заменить по результатам диагностики").put("priority", "urgent").put("completed", false)))
    data.put("expenses", JSONArray().put(JSONObject().put("id", 1).put("vehicle_id", 1).put("title", "Заправка").put("category", "fuel").put("amount_kopecks", 320000).put("spent_on", LocalDate.now().toString())))
    data.put("offers", JSONArray()
        .put(JSONObject().put("id", 1).put("title", "Подготовка к зиме").put("description", "Проверка аккумулятора, охлаждающей жидкости и тормозов. Условия уточняются при записи.").put("starts_on", LocalDate.now().toString()).put("ends_on", LocalDate.now().plusMonths(1).toString())))
    data.put("loyalty", JSONObject()
        .put("balance", 500)
        .put("entries", JSONArray().put(JSONObject().put("id", 1).put("points", 500).put("reason", "Бонусы за обслуживание").put("created_at", OffsetDateTime.now().minusDays(10).toString()))))
    val now = ZonedDateTime.now()
    data.put("notifications", JSONArray()
        .put(demoNotification(now, 1, "Ремонт начат", "Работы по вашему автомобилю начаты. Статус доступен в заявке.", 0, 14, 26).put("request_id", 100))
        .put(demoNotification(now, 2, "Сообщение от сервиса", "Результаты диагностики доступны в чате с сервисом.", 0, 12, 8).put("chat_message_id", 1))
        .put(demoNotification(now, 3, "Напоминание", "Пора проверить передние тормозные колодки.", 1, 9, 10)))
    data.put("shares", JSONArray())
    data.put("shared_vehicles", JSONArray().put(JSONObject().put("id", 99).put("name", "Семейный автомобиль").put("plate", "М456ММ70").put("mileage", 60000)))
}

/**
 * The time is now's date minus daysAgo, at hour:minute with seconds and nanos zeroed. For
 * example, daysAgo 1 with 9 and 10 gives yesterday at 09:10:00 with the local offset. Only id 3
 * starts out as read.
 */
private fun demoNotification(now: ZonedDateTime, id: Int, title: String, body: String, daysAgo: Long, hour: Int, minute: Int) = JSONObject()
    .put("id", id).put("title", title).put("body", body).put("read", id == 3)
    .put("created_at", now.minusDays(daysAgo).withHour(hour).withMinute(minute).withSecond(0).withNano(0).toOffsetDateTime().toString())

/**
 * Returns the stored detail for id, creating it first if needed. A new detail has an empty
 * progress (stage "", version 0) and empty lists. It is stored right away, so writes made by
 * callers persist.
 */
internal fun demoDetail(data: JSONObject, id: Int): JSONObject {
    val details = data.optJSONObject("details") ?: JSONObject().also { data.put("details", it) }
    val detail = details.optJSONObject(id.toString()) ?: JSONObject()
        .put("progress", JSONObject().put("stage", "").put("version", 0))
        .put("events", JSONArray()).put("estimates", JSONArray()).put("messages", JSONArray()).put("attachments", JSONArray())
        .also { details.put(id.toString(), it) }
    // Re-reads the request from the requests list on every call, so the detail shows its current
    // status. If no row has that id, an empty object is used.
    detail.put("request", data.rows("requests").firstOrNull { it.optInt("id") == id } ?: JSONObject())
    // Only tow request 101 gets a courier position and an origin point, and captured_at is
    // refreshed on every read.
    if (id == 101) {
        detail.put("tracking", JSONObject().put("name", "Алексей").put("latitude", 56.488).put("longitude", 84.952).put("fresh", true).put("captured_at", OffsetDateTime.now().toString()))
        detail.put("origin", JSONObject().put("latitude", 56.4846).put("longitude", 84.9476))
    }
    return detail
}

/**
 * Builds a new object on each call; vehicle 99 matches the entry in shared_vehicles.
 */
internal fun demoShared() = JSONObject()
    .put("vehicle", JSONObject().put("id", 99).put("name", "Семейный автомобиль").put("plate", "М456ММ70").put("mileage", 60000))
    .put("records", JSONArray()).put("reminders", JSONArray()).put("recommendations", JSONArray())

// Applies a write request to the in-memory demo data, keyed by the request path.
internal fun demoFeature(data: JSONObject, path: String, body: JSONObject, method: String) {
    // For example, "requests/100/messages" becomes ["requests", "100", "messages"].
    val segments = path.split("/")
    when {
        path == "bookings" || path == "tow" -> {
            // Copies the body through its string form, so the caller's object is left unchanged.
            val request = JSONObject(body.toString())
            // New id is the highest existing id plus one, or 1 when there are no requests. With
            // ids 100 and 101 the new request gets 102.
            val highestId = data.rows("requests").maxOfOrNull { it.optInt("id") } ?: 0
            request.put("id", highestId + 1).put("kind", if (path == "tow") "tow" else "repair").put("status", "new").put("staff_note", "")
            if (path == "bookings") {
                // optInt gives 0 when slot_id is missing, and since seeded slot ids are 1 to 3,
                // preferred_at stays unset.
                val slot = data.rows("slots").firstOrNull { it.optInt("id") == body.optInt("slot_id") }
                if (slot != null) request.put("preferred_at", slot.getString("starts_at"))
            }
            // Rebuilds the array with the new request first, so the newest request is listed at
            // the top.
            data.put("requests", JSONArray().put(request).also { array -> data.rows("requests").forEach { array.put(it) } })
            val detail = demoDetail(data, request.getInt("id"))
            if (path == "bookings") detail.put("booking", data.rows("slots").firstOrNull { it.optInt("id") == body.optInt("slot_id") })
        }
        segments.first() == "requests" -> {
            // Expects a numeric second segment; toInt throws otherwise.
            val id = segments[1].toInt()
            val detail = demoDetail(data, id)
            // Any other last segment only makes sure the detail exists.
            when (segments.last()) {
                "messages" -> detail.getJSONArray("messages").put(JSONObject().put("id", detail.rows("messages").size + 1).put("sender_kind", "customer").put("body", body.getString("body")).put("created_at", OffsetDateTime.now().toString()))
                "attachments" -> detail.getJSONArray("attachments").put(JSONObject(body.toString()).put("id", "demo-${UUID.randomUUID()}").put("purpose", "document").put("size", 1000))
                "reschedule" -> {
                    // An unknown slot_id leaves both the booking and the request unchanged.
                    val slot = data.rows("slots").firstOrNull { it.optInt("id") == body.optInt("slot_id") }
                    if (slot != null) {
                        detail.put("booking", slot)
                        detail.getJSONObject("request").put("preferred_at", slot.getString("starts_at")).put("status", "new")
                        // Also updates the matching row in the requests list, which must exist
                        // because first() throws when nothing matches.
                        data.rows("requests").first { row -> row.optInt("id") == id }.put("preferred_at", slot.getString("starts_at")).put("status", "new")
                    }
                }
            }
        }
        // The path carries only the estimate id, so every request's estimates are searched. Each
        // match gets the body's decision string as its status.
        segments.first() == "estimates" -> data.optJSONObject("details")?.keys()?.forEach { key ->
            val detail = data.optJSONObject("details")!!.getJSONObject(key)
            detail.rows("estimates").firstOrNull { it.optInt("id") == segments[1].toInt() }?.put("status", body.getString("decision"))
        }
        // Unknown ids are ignored, and marking a notification read again has no further effect.
        segments.first() == "notifications" -> data.rows("notifications").firstOrNull { it.optInt("id") == segments[1].toInt() }?.put("read", true)
        // The id is the count before appending, plus one; two existing expenses give id 3.
        path == "expenses" -> data.getJSONArray("expenses").put(JSONObject(body.toString()).put("id", data.rows("expenses").size + 1))
        segments.first() == "vehicles" && segments.contains("shares") -> {
            // DELETE takes the share id from the last segment and rebuilds the array without it.
            if (method == "DELETE") {
                val array = JSONArray()
                data.rows("shares").filter { it.optInt("id") != segments.last().toInt() }.forEach(array::put)
                data.put("shares", array)
            } else {
                // The id is one above the highest share id, and vehicle_id comes from the second path
                // segment. The name is fixed and the phone comes from the body.
                data.getJSONArray("shares").put(JSONObject().put("id", (data.rows("shares").maxOfOrNull { it.optInt("id") } ?: 0) + 1).put("vehicle_id", segments[1].toInt()).put("name", "Член семьи").put("phone", body.getString("phone")))
            }
        }
    }
}
