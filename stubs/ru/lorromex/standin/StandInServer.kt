/*
 * Stand-in for the car service's API server (everything under /api/v1 that the app calls) and for
 * its picture and feed hosts (generated vehicle pictures, partner photos, the release feed and its
 * APK), for running and testing the app on this machine. Not the real server: accounts, tokens,
 * vehicles, requests, chats, washes, rentals, parts and push devices live in memory until the
 * process ends, and every answer is worked out from the requests it got. It listens on 127.0.0.1
 * only and never contacts another host.
 *
 * The app calls some paths with the "customer/" prefix and some without (CustomerState.feature
 * sends "requests/5/messages" as is), and "auth/customer/login" is also called as
 * "customer/auth/login", so both forms are taken. Errors are JSON {"detail": "..."}.
 */
package ru.lorromex.standin

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Duration
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.CountDownLatch
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

private val zone = ZoneId.of("Asia/Tomsk")
private fun now() = OffsetDateTime.now(zone).withNano(0)
private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
private fun rows(list: Iterable<JSONObject>) = JSONArray().also { array -> list.forEach { array.put(it) } }
private fun JSONObject.rows(key: String) = optJSONArray(key)?.let { array -> (0 until array.length()).map { array.getJSONObject(it) } }.orEmpty()
private fun List<JSONObject>.byId(id: Int) = firstOrNull { it.optInt("id") == id }
private fun JSONObject.with(vararg fields: Pair<String, Any?>) = apply { fields.forEach { (key, value) -> put(key, value ?: JSONObject.NULL) } }

/** Same rule as the app's customerPhone: "8 (999) 123-45-67" gives "+79991234567". */
private fun phoneOf(value: String): String? {
    val digits = value.filter { it in '0'..'9' }
    val normal = if (digits.length == 11 && digits.startsWith("8")) "7" + digits.drop(1) else digits
    return if (normal.length == 11 && normal.startsWith("7")) "+$normal" else null
}

private class Fail(val status: Int, val detail: String) : Exception(detail)
private fun fail(status: Int, detail: String): Nothing = throw Fail(status, detail)

private class Reply(val status: Int, val bytes: ByteArray, val type: String)
private fun json(body: JSONObject, status: Int = 200) = Reply(status, body.toString().toByteArray(), "application/json; charset=utf-8")

private class Call(val method: String, val path: String, val query: Map<String, String>, val headers: Headers, val bytes: ByteArray) {
    val json: JSONObject by lazy {
        val text = String(bytes, Charsets.UTF_8)
        if (text.isBlank()) JSONObject() else try { JSONObject(text) } catch (_: JSONException) { fail(422, "Тело запроса не JSON") }
    }
    val mime get() = headers.getFirst("Content-Type").orEmpty().substringBefore(';').trim().lowercase()
    fun text(key: String) = if (json.isNull(key)) "" else json.optString(key).trim()
    fun key(vararg names: String) = names.map(::text).firstOrNull { it.isNotEmpty() }.orEmpty()
    fun body() = text("body").also { if (it.length !in 1..2000) fail(422, "Сообщение должно быть от 1 до 2000 символов") }
    fun time(key: String) = try { OffsetDateTime.parse(text(key)) } catch (_: Exception) { fail(422, "Укажите время") }
}

private class Account(val id: Int, val phone: String, var name: String, var password: String) {
    val vehicles = mutableListOf<JSONObject>()
    val requests = mutableListOf<JSONObject>()
    val details = mutableMapOf<Int, JSONObject>()
    val expenses = mutableListOf<JSONObject>()
    val notifications = mutableListOf<JSONObject>()
    val shares = mutableListOf<JSONObject>()
    val chat = mutableListOf<JSONObject>()
    var customerRead = 0
    var serviceRead = 0
    val parts = mutableMapOf<Int, MutableList<JSONObject>>()
    val washBookings = mutableListOf<JSONObject>()
    val washChats = mutableMapOf<Int, MutableList<JSONObject>>()
    val towChats = mutableMapOf<Int, MutableList<JSONObject>>()
    /** Read marks per thread, e.g. "wash:1" or "tow:12", holding the last message id read. */
    val read = mutableMapOf<String, Int>()
    val rentals = mutableListOf<JSONObject>()
    val callbacks = mutableListOf<JSONObject>()
    /** Answers given per idempotency key, e.g. "chat:<key>", so a retry gets the same object back. */
    val keys = mutableMapOf<String, JSONObject>()
    var chatGroups = listOf("service", "wash", "tow")
    var chatLabels = JSONObject()
    var recoveryCode: String? = null
}

private class Device(val id: String, val account: Account, var token: String, val secret: String, val subscription: String, var enabled: Boolean = true)

class StandInServer(port: Int = 0) {
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
    private val random = SecureRandom()
    private var lastId = 0
    private val accounts = mutableMapOf<String, Account>()
    private val tokens = mutableMapOf<String, Account>()
    private val failures = mutableMapOf<String, MutableList<Long>>()
    private val devices = mutableMapOf<String, Device>()
    /** Uploaded bytes by id: request attachments (string ids) and rental document photos (numeric ids). */
    private val files = mutableMapOf<String, ByteArray>()
    /** The one service bay's booked slots, slot id to request id, shared by all customers. */
    private val takenSlots = mutableMapOf<Int, Int>()
    private val pictures = mutableMapOf<String, ByteArray>()
    private val navigationKey = UUID.randomUUID().toString()
    private var release = JSONObject()
    private var releaseApk = ByteArray(0)

    /**
     * The update host, https://updates-host.example on 127.0.0.1:443 (the run's hosts file puts the
     * name there), with the certificate that -Dlorromex.updates.keystore holds; without one it is
     * not started. It serves the published release's APK.
     */
    private val updatesHost = System.getProperty("lorromex.updates.keystore")?.let { path ->
        val password = System.getProperty("lorromex.updates.storepass", "").toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File(path).inputStream().use { load(it, password) } }
        val tls = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }.keyManagers, null, null)
        }
        HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/apps/") { serveApk(it) }
        }
    }

    /** The Range header of each APK request ("" for none), in order. */
    val apkRequests = mutableListOf<String>()

    /** When above 0, the next APK answer breaks off after that many bytes, as a dropped connection does. */
    @Volatile var cutNextDownloadAfter = 0

    val url: String get() = "http://127.0.0.1:${http.address.port}"

    /** When false, push config answers that push is not configured, and deliver sends nothing. */
    @Volatile var pushConfigured = true

    /** The partners the stand-in knows; their photos are served below under /api/v1/partner-photos/. */
    private val washes = listOf(
        wash(1, "Прайм Эра", "prime-era", "Иркутский тракт, 1", "Автомойка и детейлинг. Уход за кузовом и салоном.", 2,
            Triple(1, "Мойка кузова", 80_000), Triple(2, "Комплексная мойка", 180_000), Triple(3, "Химчистка салона", null)),
        wash(2, "Мойка на Полевой", "polevaya", "Полевая, 2", "Бесконтактная мойка.", 1,
            Triple(4, "Бесконтактная мойка", 60_000), Triple(5, "Мойка двигателя", 120_000)),
    )
    private val cars = listOf("Changan UNI-V" to "Серый", "Changan CS55 Plus" to "Белый", "Chery Arrizo 8" to "Чёрный", "Geely Preface" to "Серый")
        .mapIndexed { index, (name, color) -> JSONObject().with("id" to index + 1, "name" to name, "color" to color, "price_from_kopecks" to 350_000 + index * 50_000) }
    private val consentVersion = "rental-documents-v1"

    private fun wash(id: Int, name: String, slug: String, street: String, about: String, photos: Int, vararg services: Triple<Int, String, Int?>) =
        JSONObject().with("id" to id, "name" to name, "slug" to slug, "address" to "Томск, $street", "description" to about,
            "photos" to JSONArray((1..photos).map { "/api/v1/partner-photos/$slug-$it.png" }),
            "services" to rows(services.map { (sid, title, price) -> JSONObject().with("id" to sid, "name" to title, "price_from_kopecks" to price) }))

    init {
        System.setProperty("java.awt.headless", "true")
        http.createContext("/") { handle(it) }
        publishRelease(25, "0.9.9")
    }

    fun start(): StandInServer = apply { http.start(); updatesHost?.start() }

    fun stop() { http.stop(0); updatesHost?.stop(0) }

    /** A service message in that customer's chat; the service has read the chat before answering. Returns its id. */
    fun serviceSays(phone: String, body: String): Int = synchronized(this) {
        val a = accounts[phoneOf(phone) ?: phone] ?: error("No account $phone")
        a.serviceRead = a.chat.lastOrNull()?.getInt("id") ?: 0
        val message = record("sender_kind" to "service", "body" to body).also { a.chat += it }
        notify(a, "Сообщение от сервиса", body.take(120)).put("chat_message_id", message.getInt("id"))
        message.getInt("id")
    }

    /**
     * The data a push to that customer would carry, one map per enabled device, as
     * CustomerAlerts.receive reads it: event, device_id, subscription_id, notification_id, category
     * and target. Keys in data override the defaults; without a notification_id, a notification
     * is added to the account from data's title and body. Empty when push is not configured.
     */
    fun deliver(phone: String, data: Map<String, String> = emptyMap()): List<Map<String, String>> = synchronized(this) {
        val a = accounts[phoneOf(phone) ?: phone] ?: return emptyList()
        val enabled = devices.values.filter { it.account === a && it.enabled }
        if (!pushConfigured || enabled.isEmpty()) return emptyList()
        val id = data["notification_id"] ?: notify(a, data["title"] ?: "Обновление", data["body"] ?: "Есть обновление по вашему автомобилю").getInt("id").toString()
        enabled.map { device ->
            mapOf("event" to "customer_update", "category" to "update", "target" to "") + data +
                mapOf("device_id" to device.id, "subscription_id" to device.subscription, "notification_id" to id)
        }
    }

    /** The rental desk's answer to a requested booking: a quote, by default whole days × the car's daily price. */
    fun offerRental(bookingId: Int, quoteKopecks: Long? = null, terms: String = "Залог 10 000 ₽, до 300 км в сутки.") = synchronized(this) {
        val a = accounts.values.first { it.rentals.byId(bookingId) != null }
        val booking = a.rentals.byId(bookingId)!!
        check(booking.getString("status") == "requested") { "Booking $bookingId is ${booking.getString("status")}" }
        val hours = Duration.between(OffsetDateTime.parse(booking.getString("starts_at")), OffsetDateTime.parse(booking.getString("ends_at"))).toHours()
        bump(booking.with("status" to "offered", "terms" to terms, "quote_expires_at" to now().plusDays(1).toString(), "address" to "Томск, Нахимова, 8",
            "quote_kopecks" to (quoteKopecks ?: (maxOf(1, (hours + 23) / 24) * booking.getJSONObject("car").getLong("price_from_kopecks")))))
        notify(a, "Предложены условия аренды", "Посмотрите стоимость и условия в заявке на аренду.")
        Unit
    }

    /**
     * Publishes what the release feed offers, with size and sha256 taken from apk; version 25
     * ("0.9.9") is the app's own. The update host serves apk at the feed's url.
     */
    fun publishRelease(versionCode: Int, versionName: String, apk: ByteArray = ByteArray(4096) { (it * 31 + versionCode).toByte() },
                       certificateSha256: String = sha256("stand-in signer".toByteArray())) = synchronized(this) {
        release = JSONObject().with("package_name" to "ru.lorromex.client", "version_code" to versionCode, "version_name" to versionName,
            "size_bytes" to apk.size, "sha256" to sha256(apk), "certificate_sha256" to certificateSha256,
            "url" to "https://updates-host.example/apps/lorromex-client-$versionName.apk")
        releaseApk = apk
    }

    /** The published APK at its url's path: whole (200), or from "Range: bytes=N-" on (206, with its Content-Range). */
    private fun serveApk(exchange: HttpExchange) {
        val range = exchange.requestHeaders.getFirst("Range").orEmpty()
        val apk = synchronized(this) {
            apkRequests += range
            releaseApk.takeIf { exchange.requestURI.path == URI(release.getString("url")).path }
        }
        if (apk == null) { exchange.sendResponseHeaders(404, -1); exchange.close(); return }
        val from = range.removePrefix("bytes=").removeSuffix("-").toIntOrNull() ?: 0
        if (range.isNotEmpty()) exchange.responseHeaders.add("Content-Range", "bytes $from-${apk.size - 1}/${apk.size}")
        exchange.responseHeaders.add("Content-Type", "application/vnd.android.package-archive")
        val cut = cutNextDownloadAfter.also { cutNextDownloadAfter = 0 }
        // A cut answer goes out in chunks, so the app sees the connection drop before the last one.
        exchange.sendResponseHeaders(if (range.isNotEmpty()) 206 else 200, if (cut > 0) 0 else (apk.size - from).toLong())
        exchange.responseBody.write(apk, from, if (cut > 0) cut else apk.size - from)
        if (cut > 0) { exchange.responseBody.flush(); throw IOException("The download is cut after $cut bytes") }
        exchange.close()
    }

    private fun next() = ++lastId

    /** A new record with the next id and the current time, plus the given fields. */
    private fun record(vararg fields: Pair<String, Any?>) = JSONObject().with("id" to next(), "created_at" to now().toString(), *fields)

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val uri = exchange.requestURI
            val query = uri.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
            }
            val call = Call(exchange.requestMethod.uppercase(), uri.path, query, exchange.requestHeaders, exchange.requestBody.readBytes())
            synchronized(this) { route(call) }
        } catch (failure: Fail) {
            json(JSONObject().put("detail", failure.detail), failure.status)
        } catch (failure: JSONException) {
            json(JSONObject().put("detail", "Не хватает полей: ${failure.message}"), 422)
        } catch (failure: RuntimeException) {
            json(JSONObject().put("detail", "Ошибка стенда: $failure"), 500)
        }
        exchange.responseHeaders.add("Content-Type", reply.type)
        exchange.sendResponseHeaders(reply.status, if (reply.bytes.isEmpty()) -1 else reply.bytes.size.toLong())
        exchange.responseBody.use { it.write(reply.bytes) }
    }

    private fun route(call: Call): Reply {
        val raw = call.path
        val name = raw.substringAfterLast('/')
        when {
            // GeneratedVehiclePhoto asks by the SHA-256 of the model name; BitmapFactory reads
            // the format from the bytes, so a PNG under the .webp name does.
            raw.startsWith("/site/assets/customer/generated/v1/") && name.matches(Regex("[0-9a-f]{64}\\.webp")) ->
                return Reply(200, picture(name, 640, 360), "image/png")
            raw.startsWith("/api/v1/partner-photos/") && name.matches(Regex("[a-z0-9-]+\\.png")) ->
                return Reply(200, picture(name, 780, 400), "image/png")
            raw == "/api/v1/mobile/releases/" + release.getString("package_name") -> return json(release)
            !raw.startsWith("/api/v1/") || raw.startsWith("/api/v1/mobile/") || raw.startsWith("/api/v1/partner-photos/") -> fail(404, "Нет такого адреса")
        }
        var path = raw.removePrefix("/api/v1/").trimEnd('/')
        path = if (path == "customer") "" else path.removePrefix("customer/")
        if (path.startsWith("auth/customer/")) path = "auth/" + path.removePrefix("auth/customer/")
        when ("${call.method} $path") {
            "POST auth/login" -> return json(login(call))
            "POST auth/register" -> return json(register(call))
            "POST auth/recover" -> return json(recover(call))
        }
        val token = call.headers.getFirst("Authorization")?.removePrefix("Bearer ")?.trim().orEmpty()
        val a = tokens[token] ?: fail(401, "Войдите снова")
        if (call.method == "GET" && path.startsWith("media/")) {
            val item = a.details.values.flatMap { it.rows("attachments") }.firstOrNull { it.getString("id") == name } ?: fail(404, "Материал не найден")
            return Reply(200, files.getValue(name), item.getString("mime"))
        }
        return json(customer(call, a, token, path))
    }

    /** Customer calls, matched on the method and the path with its numbers written as "#". */
    private fun customer(call: Call, a: Account, token: String, path: String): JSONObject {
        val parts = path.split("/")
        val ids = parts.filter { it.isNotEmpty() && it.all(Char::isDigit) }.map { it.toIntOrNull() ?: -1 }
        val shape = parts.joinToString("/") { if (it.isNotEmpty() && it.all(Char::isDigit)) "#" else it }
        val id = ids.firstOrNull() ?: 0
        return when ("${call.method} $shape") {
            "POST auth/logout" -> JSONObject().put("ok", tokens.remove(token) != null)
            "POST auth/recovery-code" -> recoveryCode(call, a)
            "GET ", "GET dashboard" -> payload(a)
            "GET attention" -> attention(a)
            "GET slots" -> JSONObject().put("slots", rows(freeSlots()))
            "POST bookings" -> booking(call, a)
            "POST tow" -> tow(call, a)
            "GET requests/#" -> detail(a, id)
            "POST requests/#/messages" -> record("sender_kind" to "customer", "body" to call.body()).also { detail(a, id).getJSONArray("messages").put(it) }
            "POST requests/#/reschedule" -> reschedule(call, a, id)
            "POST requests/#/attachments" -> attach(call, a, id)
            "POST estimates/#" -> decide(call, a, id)
            "POST notifications/#" -> (a.notifications.byId(id) ?: fail(404, "Уведомление не найдено")).put("read", true)
            "POST expenses" -> expense(call, a)
            "POST vehicles/#/shares" -> share(call, a, id)
            "DELETE vehicles/#/shares/#" -> {
                if (!a.shares.removeIf { it.getInt("id") == ids[1] && it.getInt("vehicle_id") == id }) fail(404, "Доступ не найден")
                JSONObject().put("ok", true)
            }
            "GET shared-vehicles/#" -> {
                val vehicle = sharedWith(a).byId(id) ?: fail(404, "Автомобиль не найден")
                // Service records, reminders and recommendations are kept by staff; see payload.
                JSONObject().with("vehicle" to vehicle, "records" to JSONArray(), "reminders" to JSONArray(), "recommendations" to JSONArray())
            }
            "PATCH vehicles/#/vin", "POST vehicles/#/vin" -> vin(call, a, id)
            "GET vehicles/#/parts" -> partsOf(a, id)
            "POST vehicles/#/parts" -> partRequest(call, a, id)
            "DELETE vehicles/#/parts", "DELETE vehicles/#/parts/history" -> { vehicle(a, id); a.parts.remove(id); partsOf(a, id) }
            "POST part-requests/#/refresh", "POST parts/#/refresh" -> {
                val request = a.parts.values.flatten().byId(id) ?: fail(404, "Запрос не найден")
                if (request.getString("status") != "quoted") fail(409, "Это предложение нельзя обновить. Отправьте новый запрос.")
                quote(request)
            }
            "GET chat/messages", "GET chat" -> chatPage(call, a)
            "POST chat/messages" -> once(a, "chat:" + call.key("idempotency_key", "message_key")) {
                record("sender_kind" to "customer", "body" to call.body()).also { a.chat += it }
            }
            "POST chat/read" -> {
                a.customerRead = maxOf(a.customerRead, minOf(call.json.optInt("through_id"), a.chat.lastOrNull()?.getInt("id") ?: 0))
                JSONObject().with("customer_read_through" to a.customerRead, "unread" to chatUnread(a))
            }
            "GET chat-hub" -> preferences(a).with("washes" to rows(washThreads(a)), "tow" to rows(towThreads(a)))
            "GET preferences" -> preferences(a)
            "PUT preferences" -> savePreferences(call, a)
            "GET tow-chats/#" -> JSONObject().with("items" to rows(towChat(a, id)), "writable" to towOpen(a, id))
            "POST tow-chats/#/read" -> markRead(a, "tow:$id", towChat(a, id), call.json.optInt("through_id"))
            "POST tow-chats/#/messages" -> {
                val messages = towChat(a, id)
                if (!towOpen(a, id)) fail(409, "Эвакуация завершена, переписка закрыта.")
                once(a, "tow:$id:" + call.key("idempotency_key")) { record("sender_kind" to "customer", "body" to call.body()).also { messages += it } }
            }
            "GET washes" -> JSONObject().put("items", rows(washes))
            "POST washes/#/bookings" -> washBooking(call, a, id)
            "GET wash/bookings" -> JSONObject().put("items", rows(a.washBookings.reversed()))
            "POST wash/bookings/#/cancel" -> {
                val booking = a.washBookings.byId(id) ?: fail(404, "Запись не найдена")
                if (booking.getString("status") !in listOf("requested", "confirmed")) fail(409, "Эту запись уже нельзя отменить.")
                booking.put("status", "cancelled")
            }
            "GET wash/chats" -> JSONObject().put("items", rows(washThreads(a)))
            "GET washes/#/chat" -> {
                val messages = a.washChats[partner(id).getInt("id")].orEmpty()
                JSONObject().with("items" to rows(messages), "last_id" to (messages.lastOrNull()?.getInt("id") ?: 0), "unread" to unread(a, "wash:$id", messages))
            }
            "POST washes/#/chat" -> once(a, "wash-chat:$id:" + call.key("message_key")) {
                record("sender" to "customer", "body" to call.body()).also { a.washChats.getOrPut(partner(id).getInt("id")) { mutableListOf() } += it }
            }
            "POST washes/#/chat/read" -> markRead(a, "wash:$id", a.washChats[partner(id).getInt("id")].orEmpty(), call.json.optInt("last_id"))
            "GET rental/catalog", "GET rental/cars" -> JSONObject().with("items" to rows(cars), "consent_version" to consentVersion,
                "hero" to "/api/v1/partner-photos/rental-fleet.png",
                "consent_text" to "Фото паспорта и водительского удостоверения используются сотрудниками аренды для проверки заявки. После закрытия заявки документы удаляются через 30 дней.")
            "GET rental/bookings" -> JSONObject().put("items", rows(a.rentals.reversed()))
            "POST rental/bookings" -> rentalBooking(call, a)
            "POST rental/bookings/#/documents/passport", "POST rental/bookings/#/documents/licence",
            "POST rental/bookings/#/documents/licence_back" -> rentalDocument(call, a, id, parts.last())
            "DELETE rental/documents/#" -> {
                val booking = a.rentals.firstOrNull { it.rows("documents").byId(id) != null } ?: fail(404, "Документ не найден")
                if (booking.getString("status") !in listOf("draft", "requested", "cancelled", "done")) fail(409, "Документ нельзя удалить, пока идёт аренда.")
                bump(booking.put("documents", rows(booking.rows("documents").filter { it.getInt("id") != id })))
                files.remove("$id")
                JSONObject().put("ok", true)
            }
            "POST rental/bookings/#/submit", "POST rental/bookings/#/accept", "POST rental/bookings/#/cancel" -> rentalStep(call, a, id, parts.last())
            "GET callbacks" -> JSONObject().put("items", rows(a.callbacks.reversed()))
            "POST callbacks" -> callback(call, a)
            "GET push/config" -> if (!pushConfigured) JSONObject().put("configured", false) else JSONObject().with("configured" to true,
                "config" to JSONObject().with("application_id" to "1:000000000000:android:5743616e64496e", "api_key" to "stand-in-api-key",
                    "project_id" to "lorromex-stand-in", "sender_id" to "000000000000"))
            "POST push/devices" -> device(call, a)
            "GET geo/geocode" -> JSONObject().put("items", call.query["q"].orEmpty().trim().let { if (it.isEmpty()) JSONArray() else JSONArray().put(locate(it)) })
            "POST geo/route" -> geoRoute(call)
            "GET geo/navigation-key" -> JSONObject().put("key", navigationKey)
            else -> when {
                call.method == "POST" && parts.size == 4 && parts[0] == "push" && parts[1] == "devices" && parts[3] == "disable" -> {
                    val device = devices[parts[2]]?.takeIf { it.account === a } ?: fail(404, "Устройство не найдено")
                    device.enabled = false
                    JSONObject().with("device_id" to device.id, "enabled" to false)
                }
                call.method == "POST" && shape.startsWith("rental/bookings/#/documents/") -> fail(422, "Неизвестный вид документа")
                else -> fail(404, "Раздел пока недоступен на сервере")
            }
        }
    }

    // Accounts and sign-in

    /** Ten failed attempts for one phone within 15 minutes give 429 until the oldest ages out. */
    private fun limit(phone: String) {
        val recent = failures.getOrPut(phone) { mutableListOf() }
        recent.removeIf { System.currentTimeMillis() - it > 15 * 60_000 }
        if (recent.size >= 10) fail(429, "Слишком много попыток. Попробуйте позже.")
    }

    private fun failed(phone: String, status: Int, detail: String): Nothing {
        failures.getOrPut(phone) { mutableListOf() } += System.currentTimeMillis()
        fail(status, detail)
    }

    private fun session(a: Account): JSONObject {
        val token = UUID.randomUUID().toString() + UUID.randomUUID().toString().replace("-", "")
        tokens[token] = a
        // CustomerState reads "token" and the authenticateAttempt path "access_token", so both are given.
        return JSONObject().with("token" to token, "access_token" to token, "token_type" to "bearer", "customer_id" to a.id)
    }

    private fun phone(call: Call) = phoneOf(call.text("phone")) ?: fail(422, "Укажите телефон в формате +7 999 123-45-67")

    private fun password(value: String) = value.also { if (it.trim().length < 12) fail(422, "Пароль должен быть не короче 12 символов") }

    private fun login(call: Call): JSONObject {
        val phone = phone(call)
        limit(phone)
        val a = accounts[phone]
        if (a == null || a.password != call.json.optString("password")) failed(phone, 401, "Неверный телефон или пароль")
        failures.remove(phone)
        return session(a)
    }

    private fun register(call: Call): JSONObject {
        val phone = phone(call)
        val name = call.text("name")
        if (name.length !in 2..100) fail(422, "Укажите имя")
        val password = password(call.json.optString("password"))
        if (call.json.has("policy_accepted") && !call.json.optBoolean("policy_accepted")) fail(422, "Нужно согласие с политикой")
        if (phone in accounts) fail(409, "Этот номер уже зарегистрирован. Войдите или восстановите доступ.")
        val a = Account(next(), phone, name, password)
        // A new account starts with one vehicle so the garage, parts and wash screens have
        // something to show; its VIN is empty until the customer saves one.
        a.vehicles += JSONObject().with("id" to next(), "name" to "Мой автомобиль", "plate" to "", "vin" to "", "mileage" to 0)
        accounts[phone] = a
        return session(a)
    }

    /** A one-time backup code after checking the current password; a new code replaces the old one. */
    private fun recoveryCode(call: Call, a: Account): JSONObject {
        // 422, not 401: a 401 would make CustomerSignIn sign in again and retry.
        if (call.json.optString("password") != a.password) fail(422, "Неверный пароль")
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        a.recoveryCode = (1..4).joinToString("-") { (1..4).map { alphabet[random.nextInt(alphabet.length)] }.joinToString("") }
        return JSONObject().put("code", a.recoveryCode)
    }

    /** Spends the code, sets the new password and ends every session of the account. */
    private fun recover(call: Call): JSONObject {
        val phone = phoneOf(call.text("phone")) ?: fail(422, "Проверьте телефон и код")
        limit(phone)
        val a = accounts[phone]
        if (a == null || a.recoveryCode == null || a.recoveryCode != call.text("code").uppercase()) failed(phone, 422, "Проверьте телефон и код")
        a.password = password(call.json.optString("password"))
        a.recoveryCode = null
        tokens.values.removeIf { it === a }
        failures.remove(phone)
        return JSONObject().put("ok", true)
    }

    // Customer payload

    private fun payload(a: Account) = attention(a).with("customer_id" to a.id, "name" to a.name, "phone" to a.phone,
        "vehicles" to rows(a.vehicles), "requests" to rows(a.requests.reversed()), "expenses" to rows(a.expenses),
        "notifications" to rows(a.notifications.reversed()), "shares" to rows(a.shares), "shared_vehicles" to rows(sharedWith(a)),
        "slots" to rows(freeSlots()),
        // Service records, reminders, recommendations, promotions and loyalty points are entered
        // by the service's staff, which the stand-in does not have, so they stay empty.
        "records" to JSONArray(), "reminders" to JSONArray(), "recommendations" to JSONArray(), "offers" to JSONArray(),
        "loyalty" to JSONObject().with("balance" to 0, "entries" to JSONArray()))

    private fun attention(a: Account) = JSONObject().with("chat_unread" to chatUnread(a),
        "partner_chat_unread" to washThreads(a).sumOf { it.getInt("unread") }, "tow_chat_unread" to towThreads(a).sumOf { it.getInt("unread") },
        "notification_unread" to a.notifications.count { !it.getBoolean("read") }, "notification_latest_id" to (a.notifications.lastOrNull()?.getInt("id") ?: 0))

    private fun notify(a: Account, title: String, body: String) = record("title" to title, "body" to body, "read" to false).also { a.notifications += it }

    private fun vehicle(a: Account, id: Int) = a.vehicles.byId(id) ?: fail(404, "Автомобиль не найден")

    private fun ownVehicle(call: Call, a: Account) = a.vehicles.byId(call.json.optInt("vehicle_id")) ?: fail(422, "Выберите свой автомобиль")

    private fun once(a: Account, key: String, make: () -> JSONObject): JSONObject =
        if (key.substringAfterLast(':').isEmpty()) make() else a.keys.getOrPut(key, make)

    // Requests, bookings and tow

    /** Three days ahead, four one-hour slots a day at the one bay, less the ones booked. */
    private fun freeSlots(): List<JSONObject> {
        val today = LocalDate.now(zone)
        return (1L..3L).flatMap { day ->
            listOf(10, 12, 14, 16).map { hour ->
                val start = today.plusDays(day).atTime(hour, 0).atZone(zone).toOffsetDateTime()
                JSONObject().with("id" to (today.plusDays(day).toEpochDay() % 100_000).toInt() * 100 + hour, "bay" to "Сервисный пост 1",
                    "starts_at" to start.toString(), "ends_at" to start.plusHours(1).toString())
            }
        }.filter { it.getInt("id") !in takenSlots }
    }

    private fun slot(call: Call) = freeSlots().byId(call.json.optInt("slot_id")) ?: fail(422, "Это время уже занято или недоступно. Выберите другое.")

    private fun newRequest(call: Call, a: Account, kind: String): JSONObject {
        val request = JSONObject(call.json.toString()).with("id" to next(), "created_at" to now().toString(), "vehicle_id" to ownVehicle(call, a).getInt("id"), "kind" to kind, "status" to "new", "staff_note" to "", "description" to call.text("description"))
        a.requests += request
        a.details[request.getInt("id")] = JSONObject().with("progress" to JSONObject().with("stage" to "accepted", "version" to 1, "note" to "Заявка принята"),
            "events" to JSONArray().put(record("stage" to "accepted", "note" to "Заявка принята")),
            "estimates" to JSONArray(), "messages" to JSONArray(), "attachments" to JSONArray())
        return request
    }

    private fun booking(call: Call, a: Account): JSONObject {
        val slot = slot(call)
        val request = newRequest(call, a, "repair").put("preferred_at", slot.getString("starts_at"))
        takenSlots[slot.getInt("id")] = request.getInt("id")
        // The stand-in's service answers each booking with a diagnostics estimate to decide on.
        val estimate = record("revision" to 1, "additional" to false, "status" to "pending", "total_kopecks" to 150_000,
            "title" to "Диагностика: " + request.getString("description").ifBlank { "по записи" },
            "lines" to JSONArray().put(JSONObject().with("name" to "Компьютерная диагностика", "quantity" to 1, "unit_kopecks" to 150_000)))
        a.details.getValue(request.getInt("id")).put("booking", slot).getJSONArray("estimates").put(estimate)
        notify(a, "Смета готова", "Посмотрите смету по заявке №${request.getInt("id")}.").put("request_id", request.getInt("id"))
        return request
    }

    private fun tow(call: Call, a: Account): JSONObject {
        val (origin, destination) = listOf("origin", "destination").map { key ->
            locate(call.text(key).ifEmpty { fail(422, "Укажите, откуда и куда везти автомобиль") })
        }
        val km = distance(origin, destination) / 1000
        val request = newRequest(call, a, "tow").put("price_kopecks", (150_000 + km * 4_000).roundToLong() / 10_000 * 10_000)
        a.details.getValue(request.getInt("id")).put("origin", JSONObject().with("latitude" to origin.getDouble("latitude"), "longitude" to origin.getDouble("longitude")))
        // The stand-in assigns a driver at once, so the tow chat opens with the request.
        a.towChats[request.getInt("id")] = mutableListOf()
        return request
    }

    private fun request(a: Account, id: Int) = a.requests.byId(id) ?: fail(404, "Заявка не найдена")

    private fun detail(a: Account, id: Int): JSONObject = a.details.getValue(request(a, id).getInt("id")).put("request", request(a, id))

    private fun reschedule(call: Call, a: Account, id: Int): JSONObject {
        val request = request(a, id)
        if (request.getString("kind") != "repair" || request.getString("status") in listOf("done", "cancelled")) fail(409, "Эту заявку нельзя перенести.")
        val slot = slot(call)
        takenSlots.values.remove(id)
        takenSlots[slot.getInt("id")] = id
        request.with("preferred_at" to slot.getString("starts_at"), "slot_id" to slot.getInt("id"), "status" to "new")
        return detail(a, id).put("booking", slot)
    }

    /** Images, video, audio and PDF up to 20 MB, the same bound the app reads files with. */
    private fun attach(call: Call, a: Account, id: Int): JSONObject {
        val attachments = detail(a, id).getJSONArray("attachments")
        val name = call.query["name"].orEmpty().trim()
        if (name.isEmpty() || call.bytes.isEmpty()) fail(422, "Файл пуст или без имени")
        if (call.bytes.size > 20 * 1024 * 1024) fail(413, "Файл больше 20 МБ")
        if (call.mime.substringBefore('/') !in listOf("image", "video", "audio") && call.mime != "application/pdf") fail(415, "Тип файла не поддерживается")
        val item = record("name" to name, "mime" to call.mime, "size" to call.bytes.size, "purpose" to if (call.mime.startsWith("image/")) "photo" else "document")
            .put("id", UUID.randomUUID().toString())
        files[item.getString("id")] = call.bytes
        attachments.put(item)
        return item
    }

    private fun decide(call: Call, a: Account, id: Int): JSONObject {
        val decision = call.text("decision")
        if (decision !in listOf("approved", "declined")) fail(422, "Решение: approved или declined")
        val requestId = a.details.entries.firstOrNull { it.value.rows("estimates").byId(id) != null }?.key ?: fail(404, "Смета не найдена")
        val detail = a.details.getValue(requestId)
        val estimate = detail.rows("estimates").byId(id)!!
        if (estimate.getString("status") != "pending") fail(409, "По этой смете решение уже принято.")
        estimate.put("status", decision)
        detail.getJSONObject("progress").let { it.put("version", it.getInt("version") + 1) }
        detail.getJSONArray("events").put(record("stage" to "estimate", "note" to if (decision == "approved") "Смета согласована" else "Смета отклонена"))
        if (decision == "approved") request(a, requestId).let { if (it.getString("status") == "new") it.put("status", "in_progress") }
        return estimate
    }

    private fun expense(call: Call, a: Account): JSONObject {
        ownVehicle(call, a)
        if (call.text("title").isEmpty() || call.json.optLong("amount_kopecks") <= 0) fail(422, "Укажите название и сумму")
        return JSONObject(call.json.toString()).with("id" to next(), "spent_on" to call.text("spent_on").ifEmpty { LocalDate.now(zone).toString() })
            .also { a.expenses += it }
    }

    // Family access

    private fun share(call: Call, a: Account, vehicleId: Int): JSONObject {
        vehicle(a, vehicleId)
        val phone = phone(call)
        if (phone == a.phone) fail(422, "Нельзя открыть доступ самому себе")
        if (a.shares.any { it.getInt("vehicle_id") == vehicleId && it.getString("phone") == phone }) fail(409, "Доступ для этого номера уже открыт.")
        return JSONObject().with("id" to next(), "vehicle_id" to vehicleId, "phone" to phone, "name" to (accounts[phone]?.name ?: "Член семьи"))
            .also { a.shares += it }
    }

    /** Vehicles other customers opened to this customer's phone. */
    private fun sharedWith(a: Account) = accounts.values.flatMap { owner ->
        owner.shares.filter { it.getString("phone") == a.phone }.mapNotNull { owner.vehicles.byId(it.getInt("vehicle_id")) }
    }

    // Parts

    private fun partsOf(a: Account, vehicleId: Int): JSONObject {
        vehicle(a, vehicleId)
        val requests = a.parts[vehicleId].orEmpty()
        // A quoted price holds for a day; after that the offer shows as expired until refreshed.
        requests.filter { it.getString("status") == "quoted" && OffsetDateTime.parse(it.getString("quoted_at")).isBefore(now().minusDays(1)) }
            .forEach { request -> request.rows("offers").forEach { it.put("expired", true) } }
        return JSONObject().put("requests", rows(requests.reversed()))
    }

    private fun partRequest(call: Call, a: Account, vehicleId: Int): JSONObject {
        val vehicle = vehicle(a, vehicleId)
        val description = call.text("description")
        if (description.length !in 1..1000) fail(422, "Опишите деталь")
        // CustomerState sends requested_article, requested_brand and idempotency_key;
        // requestPartsData sends article, brand and request_key.
        val article = call.key("requested_article", "article").uppercase()
        return once(a, "parts:" + call.key("idempotency_key", "request_key")) {
            val request = record("description" to description, "vin" to vehicle.optString("vin"), "requested_article" to article,
                "requested_brand" to call.key("requested_brand", "brand"))
            // With an article the stand-in's catalogue quotes at once; without one a specialist
            // has to pick the part by VIN, so the request stays new.
            if (article.isEmpty()) request.with("status" to "new", "offers" to JSONArray()) else quote(request)
            request.also { a.parts.getOrPut(vehicleId) { mutableListOf() } += it }
        }
    }

    /** The requested article and one analog, priced from the article, plus a labour estimate. */
    private fun quote(request: JSONObject): JSONObject {
        val article = request.getString("requested_article")
        val hash = sha256((article + request.getString("requested_brand")).toByteArray())
        val price = 100_000L + Integer.parseInt(hash.take(3), 16) * 1_000L
        val title = request.getString("description")
        fun offer(name: String, brand: String, code: String, requested: Boolean, kopecks: Long, days: Int) = JSONObject().with("id" to next(),
            "name" to name, "brand" to brand, "article" to code, "is_requested" to requested, "price_kopecks" to kopecks,
            "delivery_days" to days, "multiplicity" to 1, "expired" to false)
        return request.with("status" to "quoted", "quoted_at" to now().toString(), "offers" to JSONArray()
            .put(offer(title, request.getString("requested_brand").ifEmpty { "OEM" }, article, true, price, hash[3].digitToInt(16) % 4))
            .put(offer("$title — аналог", "ANALOG", "$article-A", false, price * 8 / 10, 2)),
            "labor_estimate" to JSONObject().with("available" to true, "title" to "Замена: $title", "price_min_kopecks" to 150_000,
                "price_max_kopecks" to 150_000 + price / 2, "disclaimer" to "Ориентировочная стоимость работ. Точную стоимость можно узнать в сервисе после диагностики."))
    }

    /** Saves the VIN; parts requests made for another VIN become vehicle_changed and lose their prices. */
    private fun vin(call: Call, a: Account, id: Int): JSONObject {
        val vehicle = vehicle(a, id)
        val vin = call.text("vin").uppercase()
        if (!vin.matches(Regex("[A-HJ-NPR-Z0-9]{17}"))) fail(422, "VIN: 17 латинских букв и цифр без I, O и Q")
        a.parts[id].orEmpty().filter { it.optString("vin") != vin }.forEach { request ->
            request.put("status", "vehicle_changed").rows("offers").forEach { it.with("expired" to true, "price_kopecks" to null) }
        }
        return vehicle.put("vin", vin)
    }

    // Chats

    private fun chatUnread(a: Account) = a.chat.count { it.getString("sender_kind") == "service" && it.getInt("id") > a.customerRead }

    /** Newest first, at most limit messages below before_id; has_more says older ones remain. */
    private fun chatPage(call: Call, a: Account): JSONObject {
        val limit = (call.query["limit"]?.toIntOrNull() ?: 50).coerceIn(1, 100)
        val older = a.chat.filter { it.getInt("id") < (call.query["before_id"]?.toIntOrNull() ?: Int.MAX_VALUE) }
        // loadChat reads service_read_through, loadChatAttempt service_read_id.
        return JSONObject().with("messages" to rows(older.takeLast(limit).reversed()), "has_more" to (older.size > limit),
            "unread" to chatUnread(a), "customer_read_through" to a.customerRead,
            "service_read_through" to a.serviceRead, "service_read_id" to a.serviceRead)
    }

    private fun unread(a: Account, thread: String, messages: List<JSONObject>) =
        messages.count { it.optString("sender", it.optString("sender_kind")) != "customer" && it.getInt("id") > (a.read[thread] ?: 0) }

    private fun markRead(a: Account, thread: String, messages: List<JSONObject>, through: Int): JSONObject {
        a.read[thread] = maxOf(a.read[thread] ?: 0, minOf(through, messages.lastOrNull()?.getInt("id") ?: 0))
        return JSONObject().with("ok" to true, "unread" to unread(a, thread, messages))
    }

    private fun preferences(a: Account) = JSONObject().with("chat_groups" to JSONArray(a.chatGroups), "chat_labels" to JSONObject(a.chatLabels.toString()))

    private fun savePreferences(call: Call, a: Account): JSONObject {
        val groups = call.json.optJSONArray("chat_groups")?.let { array -> (0 until array.length()).map { array.optString(it) } } ?: a.chatGroups
        if (groups.size != 3 || groups.toSet() != setOf("service", "wash", "tow")) fail(422, "Порядок должен содержать service, wash и tow")
        val labels = call.json.optJSONObject("chat_labels") ?: a.chatLabels
        val saved = JSONObject()
        labels.keys().forEach { key ->
            val label = labels.optString(key).trim()
            if (key !in groups || label.length !in 1..60) fail(422, "Название чата: от 1 до 60 символов")
            saved.put(key, label)
        }
        a.chatGroups = groups
        a.chatLabels = saved
        return preferences(a)
    }

    private fun towChat(a: Account, id: Int) = a.towChats[id] ?: fail(404, "Чат эвакуации не найден")

    private fun towOpen(a: Account, id: Int) = request(a, id).getString("status") !in listOf("done", "cancelled")

    private fun towThreads(a: Account) = a.towChats.map { (id, messages) ->
        JSONObject().with("request_id" to id, "name" to "Водитель эвакуатора", "active" to towOpen(a, id), "unread" to unread(a, "tow:$id", messages))
    }

    // Washes

    private fun partner(id: Int) = washes.byId(id) ?: fail(404, "Автомойка не найдена")

    private fun washBooking(call: Call, a: Account, partnerId: Int): JSONObject {
        val wash = partner(partnerId)
        val vehicle = ownVehicle(call, a)
        val service = wash.rows("services").byId(call.json.optInt("service_id")) ?: fail(422, "Выберите услугу этой мойки")
        val starts = call.time("starts_at")
        if (starts.isBefore(now())) fail(422, "Время уже прошло")
        if (call.text("note").length > 1000) fail(422, "Комментарий до 1000 символов")
        return once(a, "wash:" + call.key("request_key")) {
            a.washChats.getOrPut(partnerId) { mutableListOf() }
            record("partner_id" to partnerId, "partner" to wash.getString("name"), "address" to wash.getString("address"),
                "service_id" to service.getInt("id"), "service" to service.getString("name"), "vehicle_id" to vehicle.getInt("id"),
                "starts_at" to starts.toString(), "note" to call.text("note"), "status" to "requested", "price_kopecks" to service.opt("price_from_kopecks"))
                .also { a.washBookings += it }
        }
    }

    /** A thread exists once the customer has booked at or written to that wash. */
    private fun washThreads(a: Account) = a.washChats.map { (id, messages) ->
        JSONObject().with("partner_id" to id, "name" to partner(id).getString("name"), "unread" to unread(a, "wash:$id", messages))
    }

    // Rental

    private fun bump(booking: JSONObject) = booking.put("version", booking.getInt("version") + 1)

    private fun rentalBooking(call: Call, a: Account): JSONObject {
        val car = cars.byId(call.json.optInt("car_id")) ?: fail(422, "Выберите автомобиль")
        if (!call.json.optBoolean("consent") || call.text("consent_version") != consentVersion) fail(422, "Нужно согласие на обработку документов")
        val starts = call.time("starts_at")
        val ends = call.time("ends_at")
        if (!ends.isAfter(starts)) fail(422, "Возврат должен быть позже получения")
        return once(a, "rental:" + call.key("request_key")) {
            record("car" to car, "starts_at" to starts.toString(), "ends_at" to ends.toString(), "status" to "draft", "version" to 1,
                "documents" to JSONArray(), "quote_kopecks" to null, "terms" to "", "quote_expires_at" to null, "address" to "",
                "consent_version" to consentVersion).also { a.rentals += it }
        }
    }

    /** JPEG or PNG up to 8 MB, checked by Content-Type and first bytes; replaces the photo of that kind. */
    private fun rentalDocument(call: Call, a: Account, id: Int, kind: String): JSONObject {
        val booking = a.rentals.byId(id) ?: fail(404, "Заявка на аренду не найдена")
        if (booking.getString("status") !in listOf("draft", "requested")) fail(409, "Документы уже нельзя менять.")
        val bytes = call.bytes
        if (bytes.isEmpty()) fail(422, "Файл пуст")
        if (bytes.size > 8 * 1024 * 1024) fail(413, "Фото больше 8 МБ")
        val jpeg = bytes.size > 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte()
        val png = bytes.size > 4 && bytes[0] == 0x89.toByte() && String(bytes, 1, 3, Charsets.US_ASCII) == "PNG"
        if (!(call.mime == "image/jpeg" && jpeg) && !(call.mime == "image/png" && png)) fail(415, "Нужно фото в формате JPEG или PNG")
        val document = record("kind" to kind, "mime" to call.mime, "size" to bytes.size)
        files[document.getInt("id").toString()] = bytes
        bump(booking.put("documents", rows(booking.rows("documents").filter { it.getString("kind") != kind } + document)))
        return document
    }

    /** submit and accept carry the version the app saw; a stale one gets 409. */
    private fun rentalStep(call: Call, a: Account, id: Int, step: String): JSONObject {
        val booking = a.rentals.byId(id) ?: fail(404, "Заявка на аренду не найдена")
        val status = booking.getString("status")
        if (step != "cancel" && call.json.optInt("version") != booking.getInt("version")) fail(409, "Заявка изменилась. Обновите экран.")
        when (step) {
            "submit" -> {
                if (status != "draft") fail(409, "Заявка уже отправлена.")
                if (listOf("passport", "licence").any { kind -> booking.rows("documents").none { it.getString("kind") == kind } }) fail(422, "Загрузите паспорт и водительское удостоверение")
                booking.put("status", "requested")
            }
            "accept" -> {
                if (status != "offered") fail(409, "Предложения по этой заявке нет.")
                if (OffsetDateTime.parse(booking.getString("quote_expires_at")).isBefore(now())) fail(409, "Срок предложения истёк. Запросите новое.")
                booking.put("status", "confirmed")
            }
            else -> {
                if (status !in listOf("draft", "requested", "offered", "confirmed")) fail(409, "Эту заявку уже нельзя отменить.")
                booking.put("status", "cancelled")
            }
        }
        return bump(booking)
    }

    // Callbacks and push

    /** One open callback request at a time; the same idempotency_key gets the same request back. */
    private fun callback(call: Call, a: Account): JSONObject {
        val phone = call.text("callback_phone").filter(Char::isDigit)
        if (phone.length !in 10..15) fail(422, "Укажите корректный номер телефона для перезвона")
        val key = "callback:" + call.key("idempotency_key")
        if (key !in a.keys && a.callbacks.any { it.getString("status") in listOf("new", "in_progress") }) fail(409, "Заявка на обратный звонок уже принята.")
        val item = once(a, key) { record("callback_phone" to phone, "reason" to call.text("reason"), "status" to "new").also { a.callbacks += it } }
        return JSONObject().with("item" to item, "status" to item.getString("status"))
    }

    /** Keeps the device for this account; the same device id with another secret is someone else's. */
    private fun device(call: Call, a: Account): JSONObject {
        if (!pushConfigured) fail(409, "Уведомления на сервере не настроены.")
        val (id, token, secret) = listOf("device_id", "token", "secret").map(call::text)
        if (id.isEmpty() || token.isEmpty() || secret.length < 16) fail(422, "Нужны device_id, token и secret")
        val known = devices[id]
        if (known != null && known.secret != secret) fail(409, "Это устройство уже привязано с другим ключом.")
        val device = if (known != null && known.account === a) known.apply { this.token = token; enabled = true }
            else Device(id, a, token, secret, UUID.randomUUID().toString()).also { devices[id] = it }
        return JSONObject().with("device_id" to device.id, "subscription_id" to device.subscription)
    }

    // Geo

    /** Every address lands near the centre of Tomsk, at a point worked out from its text. */
    private fun locate(query: String): JSONObject {
        val hash = sha256(query.lowercase().toByteArray())
        fun shift(from: Int, span: Double) = (Integer.parseInt(hash.substring(from, from + 4), 16) / 65535.0 - 0.5) * span
        return JSONObject().with("name" to query, "address" to "Томск, $query",
            "latitude" to Math.round((56.4846 + shift(0, 0.12)) * 1e6) / 1e6, "longitude" to Math.round((84.9476 + shift(4, 0.2)) * 1e6) / 1e6)
    }

    private fun distance(from: JSONObject, to: JSONObject): Double {
        val (lat1, lat2) = Math.toRadians(from.getDouble("latitude")) to Math.toRadians(to.getDouble("latitude"))
        val dLon = Math.toRadians(to.getDouble("longitude") - from.getDouble("longitude"))
        val h = sin((lat2 - lat1) / 2).let { it * it } + cos(lat1) * cos(lat2) * sin(dLon / 2).let { it * it }
        return 2 * 6_371_000 * asin(sqrt(h))
    }

    /** First along the meridian, then along the parallel, at 30 km/h; lines hold [longitude, latitude] pairs. */
    private fun geoRoute(call: Call): JSONObject {
        val origin = call.json.optJSONObject("origin") ?: fail(422, "Нет точки отправления")
        val destination = call.json.optJSONObject("destination") ?: fail(422, "Нет точки назначения")
        val corner = JSONObject().with("latitude" to destination.getDouble("latitude"), "longitude" to origin.getDouble("longitude"))
        val meters = distance(origin, corner) + distance(corner, destination)
        val line = JSONArray(listOf(origin, corner, destination).map { JSONArray().put(it.getDouble("longitude")).put(it.getDouble("latitude")) })
        return JSONObject().with("lines" to JSONArray().put(line), "distance_m" to meters.roundToLong(), "duration_s" to (meters / (30_000.0 / 3600)).roundToLong())
    }

    /** A small PNG of a car in colours taken from the key, made once per key. */
    private fun picture(key: String, width: Int, height: Int): ByteArray = pictures.getOrPut(key) {
        val hue = Integer.parseInt(sha256(key.toByteArray()).take(4), 16) / 65535f
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = Color.getHSBColor(hue, 0.18f, 0.96f); g.fillRect(0, 0, width, height)
        g.color = Color.getHSBColor(hue, 0.65f, 0.6f)
        g.fillRoundRect(width / 8, height / 2, width * 3 / 4, height / 4, height / 8, height / 8)
        g.fillRoundRect(width / 4, height * 3 / 10, width / 2, height / 3, height / 5, height / 5)
        g.color = Color.DARK_GRAY
        listOf(width / 4, width * 3 / 4).forEach { x -> g.fillOval(x - height / 10, height * 13 / 20, height / 5, height / 5) }
        g.dispose()
        ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }
}

/** Starts the stand-in on -Dlorromex.port (8088 by default), prints its url and serves until the process is stopped. */
fun main() {
    val server = StandInServer(System.getProperty("lorromex.port")?.toIntOrNull() ?: 8088).start()
    println(server.url)
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    CountDownLatch(1).await()
}
