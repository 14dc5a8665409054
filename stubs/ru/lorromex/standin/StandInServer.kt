/*
 * Stand-in for the car service's API server (everything under /api/v1 that the app calls) and for
 * its picture and feed hosts (generated vehicle pictures, partner photos, the release feed and its
 * APK), for running and testing the app on this machine. It is not the real server: every account,
 * token, vehicle, request, chat, wash, rental, parts request and push device lives in memory until
 * the process ends, and each answer is worked out from the requests it got before. It listens on
 * 127.0.0.1 only and never contacts any other host.
 *
 * Paths are taken with or without the "customer/" prefix, because the app calls both forms (for
 * example "customer/requests/5" and, through CustomerState.feature, "requests/5/messages"), and
 * "auth/customer/login" is the same as "customer/auth/login". Errors are JSON {"detail": "..."}.
 */
package ru.lorromex.standin

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Duration
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.CountDownLatch
import javax.imageio.ImageIO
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
private fun List<JSONObject>.byId(id: Int) = firstOrNull { it.optInt("id") == id }
private fun JSONObject.rows(key: String) = optJSONArray(key)?.let { array -> (0 until array.length()).map { array.getJSONObject(it) } }.orEmpty()

/** Same rule as the app's customerPhone: "8 (999) 123-45-67" and "+7 999 1234567" both give "+79991234567". */
private fun phoneOf(value: String): String? {
    val digits = value.filter { it in '0'..'9' }
    val normal = if (digits.length == 11 && digits.startsWith("8")) "7" + digits.drop(1) else digits
    return if (normal.length == 11 && normal.startsWith("7")) "+$normal" else null
}

private class Fail(val status: Int, val detail: String) : Exception(detail)
private fun fail(status: Int, detail: String): Nothing = throw Fail(status, detail)

private class Reply(val status: Int, val bytes: ByteArray, val type: String, val headers: Map<String, String> = emptyMap())
private fun json(body: JSONObject, status: Int = 200) = Reply(status, body.toString().toByteArray(), "application/json; charset=utf-8")

private class Call(val method: String, val path: String, val query: Map<String, String>, val headers: Headers, val bytes: ByteArray) {
    val json: JSONObject by lazy {
        val text = String(bytes, Charsets.UTF_8)
        if (text.isBlank()) JSONObject() else try { JSONObject(text) } catch (_: JSONException) { fail(422, "Тело запроса не JSON") }
    }
    fun text(key: String) = if (json.isNull(key)) "" else json.optString(key).trim()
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
    val washRead = mutableMapOf<Int, Int>()
    val towChats = mutableMapOf<Int, MutableList<JSONObject>>()
    val towRead = mutableMapOf<Int, Int>()
    val rentals = mutableListOf<JSONObject>()
    val callbacks = mutableListOf<JSONObject>()
    /** Answers already given per idempotency key, e.g. "chat:<key>", so a retry gets the same object back. */
    val keys = mutableMapOf<String, JSONObject>()
    var chatGroups = listOf("service", "wash", "tow")
    var chatLabels = JSONObject()
    var recoveryCode: String? = null
}

private class Device(val id: String, var account: Account, var token: String, val secret: String, var subscription: String, var enabled: Boolean = true)

class StandInServer(port: Int = 0) {
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
    private val random = SecureRandom()
    private var lastId = 0
    private val accounts = mutableMapOf<String, Account>()
    private val tokens = mutableMapOf<String, Account>()
    private val failures = mutableMapOf<String, MutableList<Long>>()
    private val devices = mutableMapOf<String, Device>()
    private val media = mutableMapOf<String, Pair<Account, JSONObject>>()
    private val mediaBytes = mutableMapOf<String, ByteArray>()
    private val rentalFiles = mutableMapOf<Int, ByteArray>()
    /** Service bay slots taken by a booking, slot id to request id; the bay is shared by all customers. */
    private val takenSlots = mutableMapOf<Int, Int>()
    private val pictures = mutableMapOf<String, ByteArray>()
    private val navigationKey = UUID.randomUUID().toString()
    private var release = JSONObject()
    private var releaseApk = ByteArray(0)

    val url: String get() = "http://127.0.0.1:${http.address.port}"

    /** When false, customer/push/config answers that push is not configured and deliver sends nothing. */
    @Volatile var pushConfigured = true

    /**
     * The partners the stand-in knows. Photos are served by this same server under
     * /api/v1/partner-photos/, which the app fetches from its rides host.
     */
    private val washes = listOf(
        JSONObject().put("id", 1).put("name", "Прайм Эра").put("slug", "prime-era").put("address", "Томск, Иркутский тракт, 1")
            .put("description", "Автомойка и детейлинг. Уход за кузовом и салоном.")
            .put("photos", JSONArray().put("/api/v1/partner-photos/prime-era-1.png").put("/api/v1/partner-photos/prime-era-2.png"))
            .put("services", JSONArray().put(service(1, "Мойка кузова", 80_000)).put(service(2, "Комплексная мойка", 180_000)).put(service(3, "Химчистка салона", null))),
        JSONObject().put("id", 2).put("name", "Мойка на Полевой").put("slug", "polevaya").put("address", "Томск, Полевая, 2")
            .put("description", "Бесконтактная мойка без записи и по записи.")
            .put("photos", JSONArray().put("/api/v1/partner-photos/polevaya-1.png"))
            .put("services", JSONArray().put(service(4, "Бесконтактная мойка", 60_000)).put(service(5, "Мойка двигателя", 120_000))),
    )
    private val cars = listOf("Changan UNI-V" to "Серый", "Changan CS55 Plus" to "Белый", "Chery Arrizo 8" to "Чёрный", "Geely Preface" to "Серый")
        .mapIndexed { index, (name, color) -> JSONObject().put("id", index + 1).put("name", name).put("color", color).put("price_from_kopecks", 350_000 + index * 50_000) }
    private val consentVersion = "rental-documents-v1"

    private fun service(id: Int, name: String, price: Int?) = JSONObject().put("id", id).put("name", name).put("price_from_kopecks", price ?: JSONObject.NULL)

    init {
        System.setProperty("java.awt.headless", "true")
        http.createContext("/") { handle(it) }
        publishRelease(25, "0.9.9")
    }

    fun start(): StandInServer = apply { http.start() }

    fun stop() = http.stop(0)

    /** A message from the service in that customer's chat; the service has read the chat before answering. Returns its id. */
    fun serviceSays(phone: String, body: String): Int = synchronized(this) {
        val account = accounts[phoneOf(phone) ?: phone] ?: error("No account $phone")
        account.serviceRead = account.chat.lastOrNull()?.getInt("id") ?: 0
        val message = JSONObject().put("id", next()).put("sender_kind", "service").put("body", body).put("created_at", now().toString())
        account.chat += message
        notify(account, "Сообщение от сервиса", body.take(120)).put("chat_message_id", message.getInt("id"))
        message.getInt("id")
    }

    /**
     * What a push to that customer would carry: one data map per enabled device, as
     * CustomerAlerts.receive expects it (event, device_id, subscription_id, notification_id,
     * category, target). Keys in data override the defaults; without a notification_id a new
     * notification is added to the account from data's title and body. Nothing when push is off.
     */
    fun deliver(phone: String, data: Map<String, String> = emptyMap()): List<Map<String, String>> = synchronized(this) {
        val account = accounts[phoneOf(phone) ?: phone] ?: return emptyList()
        val enabled = devices.values.filter { it.account === account && it.enabled }
        if (!pushConfigured || enabled.isEmpty()) return emptyList()
        val id = data["notification_id"] ?: notify(account, data["title"] ?: "Обновление", data["body"] ?: "Есть обновление по вашему автомобилю").getInt("id").toString()
        enabled.map { device ->
            mapOf("event" to "customer_update", "category" to "update", "target" to "") + data +
                mapOf("device_id" to device.id, "subscription_id" to device.subscription, "notification_id" to id)
        }
    }

    /** The rental desk's answer to a requested booking: a quote, by default days × the car's daily price. */
    fun offerRental(bookingId: Int, quoteKopecks: Long? = null, terms: String = "Залог 10 000 ₽, пробег до 300 км в сутки.") = synchronized(this) {
        val account = accounts.values.first { account -> account.rentals.byId(bookingId) != null }
        val booking = account.rentals.byId(bookingId)!!
        check(booking.getString("status") == "requested") { "Booking $bookingId is ${booking.getString("status")}" }
        val hours = Duration.between(OffsetDateTime.parse(booking.getString("starts_at")), OffsetDateTime.parse(booking.getString("ends_at"))).toHours()
        val days = maxOf(1, (hours + 23) / 24)
        booking.put("status", "offered").put("quote_kopecks", quoteKopecks ?: (days * booking.getJSONObject("car").getLong("price_from_kopecks")))
            .put("terms", terms).put("quote_expires_at", now().plusDays(1).toString()).put("address", "Томск, Нахимова, 8, офис аренды")
        bump(booking)
        notify(account, "Предложены условия аренды", "Посмотрите стоимость и условия в заявке на аренду.")
        Unit
    }

    /**
     * Publishes the release the feed offers. The APK bytes are served at /apps/NAME.apk, the path
     * the feed's url names on the update host; version 25 ("0.9.9") is the app's own version.
     */
    fun publishRelease(versionCode: Int, versionName: String, apk: ByteArray = placeholderApk(versionCode), certificateSha256: String = sha256("stand-in signer".toByteArray())) = synchronized(this) {
        releaseApk = apk
        release = JSONObject().put("package_name", "ru.lorromex.client").put("version_code", versionCode).put("version_name", versionName)
            .put("size_bytes", apk.size).put("sha256", sha256(apk)).put("certificate_sha256", certificateSha256)
            .put("url", "https://updates-host.example/apps/lorromex-client-$versionName.apk")
    }

    private fun placeholderApk(versionCode: Int) = ByteArray(4096) { (it * 31 + versionCode).toByte() }

    private fun next() = ++lastId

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
        }
        exchange.responseHeaders.add("Content-Type", reply.type)
        reply.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        exchange.sendResponseHeaders(reply.status, if (reply.bytes.isEmpty()) -1 else reply.bytes.size.toLong())
        exchange.responseBody.use { it.write(reply.bytes) }
    }

    private fun route(call: Call): Reply {
        val raw = call.path
        when {
            raw.startsWith("/site/assets/customer/generated/v1/") -> {
                val key = raw.substringAfterLast('/')
                if (call.method != "GET" || !key.matches(Regex("[0-9a-f]{64}\\.webp"))) fail(404, "Нет такой картинки")
                // BitmapFactory reads the format from the bytes, so a PNG under the .webp name works.
                return Reply(200, picture(key, 640, 360), "image/png")
            }
            raw.startsWith("/api/v1/partner-photos/") -> {
                val name = raw.substringAfterLast('/')
                if (call.method != "GET" || !name.matches(Regex("[a-z0-9-]+\\.png"))) fail(404, "Нет такой фотографии")
                return Reply(200, picture(name, 780, 400), "image/png")
            }
            raw.startsWith("/api/v1/mobile/releases/") -> {
                if (raw.substringAfterLast('/') != release.getString("package_name")) fail(404, "Нет релизов для этого приложения")
                return json(release)
            }
            raw.startsWith("/apps/") -> {
                if ("https://updates-host.example$raw" != release.getString("url")) fail(404, "Нет такого файла")
                val start = call.headers.getFirst("Range")?.removePrefix("bytes=")?.substringBefore("-")?.toIntOrNull() ?: 0
                if (start <= 0 || start >= releaseApk.size) return Reply(200, releaseApk, "application/vnd.android.package-archive")
                return Reply(206, releaseApk.copyOfRange(start, releaseApk.size), "application/vnd.android.package-archive",
                    mapOf("Content-Range" to "bytes $start-${releaseApk.size - 1}/${releaseApk.size}"))
            }
            !raw.startsWith("/api/v1/") -> fail(404, "Нет такого адреса")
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
        val account = tokens[token] ?: fail(401, "Войдите снова")
        if (call.method == "GET" && path.startsWith("media/")) {
            val id = path.removePrefix("media/")
            val (owner, item) = media[id] ?: fail(404, "Материал не найден")
            if (owner !== account) fail(404, "Материал не найден")
            return Reply(200, mediaBytes.getValue(id), item.getString("mime"))
        }
        return json(customer(call, account, token, path))
    }

    /** Customer calls, matched on the method and the path with its numbers written as "#". */
    private fun customer(call: Call, a: Account, token: String, path: String): JSONObject {
        val parts = path.split("/")
        val ids = parts.mapNotNull { part -> if (part.isNotEmpty() && part.all(Char::isDigit)) part.toIntOrNull() ?: -1 else null }
        val shape = parts.joinToString("/") { part -> if (part.isNotEmpty() && part.all(Char::isDigit)) "#" else part }
        val id = ids.firstOrNull() ?: 0
        return when ("${call.method} $shape") {
            "POST auth/logout" -> { tokens.remove(token); JSONObject().put("ok", true) }
            "POST auth/recovery-code" -> recoveryCode(call, a)
            "GET ", "GET dashboard" -> payload(a)
            "GET attention" -> attention(a)
            "GET slots" -> JSONObject().put("slots", rows(freeSlots()))
            "POST bookings" -> booking(call, a)
            "POST tow" -> tow(call, a)
            "GET requests/#" -> detail(a, id)
            "POST requests/#/messages" -> requestMessage(call, a, id)
            "POST requests/#/reschedule" -> reschedule(call, a, id)
            "POST requests/#/attachments" -> attach(call, a, id)
            "POST estimates/#", "PATCH estimates/#", "PUT estimates/#" -> decide(call, a, id)
            "POST notifications/#", "PATCH notifications/#", "PUT notifications/#" ->
                (a.notifications.byId(id) ?: fail(404, "Уведомление не найдено")).put("read", true)
            "POST expenses" -> expense(call, a)
            "POST vehicles/#/shares" -> share(call, a, id)
            "DELETE vehicles/#/shares/#" -> {
                vehicle(a, id)
                if (!a.shares.removeIf { it.getInt("id") == ids[1] && it.getInt("vehicle_id") == id }) fail(404, "Доступ не найден")
                JSONObject().put("ok", true)
            }
            "GET shared-vehicles/#" -> sharedVehicle(a, id)
            "PATCH vehicles/#/vin", "POST vehicles/#/vin" -> vin(call, a, id)
            "GET vehicles/#/parts" -> { vehicle(a, id); partsOf(a, id) }
            "POST vehicles/#/parts" -> partRequest(call, a, id)
            "DELETE vehicles/#/parts", "DELETE vehicles/#/parts/history" -> { vehicle(a, id); a.parts.remove(id); partsOf(a, id) }
            "POST part-requests/#/refresh", "POST parts/#/refresh" -> refreshPart(a, id)
            "GET chat/messages", "GET chat" -> chatPage(call, a)
            "POST chat/messages" -> chatSend(call, a)
            "POST chat/read" -> {
                val last = a.chat.lastOrNull()?.getInt("id") ?: 0
                a.customerRead = maxOf(a.customerRead, minOf(call.json.optInt("through_id"), last))
                JSONObject().put("customer_read_through", a.customerRead).put("unread", chatUnread(a))
            }
            "GET chat-hub" -> preferences(a).put("washes", rows(washThreads(a))).put("tow", rows(towThreads(a)))
            "GET preferences" -> preferences(a)
            "PUT preferences", "POST preferences" -> savePreferences(call, a)
            "GET tow-chats/#" -> towChat(a, id)
            "POST tow-chats/#/read" -> {
                val messages = towMessages(a, id)
                a.towRead[id] = maxOf(a.towRead[id] ?: 0, minOf(call.json.optInt("through_id"), messages.lastOrNull()?.getInt("id") ?: 0))
                JSONObject().put("ok", true)
            }
            "POST tow-chats/#/messages" -> towSend(call, a, id)
            "GET washes" -> JSONObject().put("items", rows(washes))
            "POST washes/#/bookings" -> washBooking(call, a, id)
            "GET wash/bookings" -> JSONObject().put("items", rows(a.washBookings.reversed()))
            "POST wash/bookings/#/cancel" -> {
                val booking = a.washBookings.byId(id) ?: fail(404, "Запись не найдена")
                if (booking.getString("status") !in listOf("requested", "confirmed")) fail(409, "Эту запись уже нельзя отменить.")
                booking.put("status", "cancelled")
            }
            "GET wash/chats" -> JSONObject().put("items", rows(washThreads(a)))
            "GET washes/#/chat" -> washChat(a, id)
            "POST washes/#/chat" -> washSend(call, a, id)
            "POST washes/#/chat/read" -> {
                val messages = a.washChats[wash(id).getInt("id")].orEmpty()
                a.washRead[id] = maxOf(a.washRead[id] ?: 0, minOf(call.json.optInt("last_id"), messages.lastOrNull()?.getInt("id") ?: 0))
                JSONObject().put("ok", true)
            }
            "GET rental/catalog", "GET rental/cars" -> JSONObject().put("items", rows(cars)).put("hero", "/api/v1/partner-photos/rental-fleet.png")
                .put("consent_version", consentVersion)
                .put("consent_text", "Фото паспорта и водительского удостоверения используются сотрудниками аренды для проверки заявки. После закрытия заявки документы удаляются через 30 дней.")
            "GET rental/bookings" -> JSONObject().put("items", rows(a.rentals.reversed()))
            "POST rental/bookings" -> rentalBooking(call, a)
            "POST rental/bookings/#/documents/passport", "POST rental/bookings/#/documents/licence",
            "POST rental/bookings/#/documents/licence_back" -> rentalDocument(call, a, id, parts.last())
            "DELETE rental/documents/#" -> deleteDocument(a, id)
            "POST rental/bookings/#/submit" -> rentalStep(call, a, id, "submit")
            "POST rental/bookings/#/accept" -> rentalStep(call, a, id, "accept")
            "POST rental/bookings/#/cancel" -> rentalStep(call, a, id, "cancel")
            "GET callbacks" -> JSONObject().put("items", rows(a.callbacks.reversed()))
            "POST callbacks" -> callback(call, a)
            "GET push/config" -> pushConfig()
            "POST push/devices" -> device(call, a)
            "GET geo/geocode" -> JSONObject().put("items", call.query["q"].orEmpty().trim().let { if (it.isEmpty()) JSONArray() else JSONArray().put(locate(it)) })
            "POST geo/route" -> geoRoute(call)
            "GET geo/navigation-key" -> JSONObject().put("key", navigationKey)
            else -> when {
                call.method == "POST" && parts.size == 4 && path.startsWith("push/devices/") && parts[3] == "disable" -> {
                    val device = devices[parts[2]]?.takeIf { it.account === a } ?: fail(404, "Устройство не найдено")
                    device.enabled = false
                    JSONObject().put("device_id", device.id).put("enabled", false)
                }
                call.method == "POST" && shape.startsWith("rental/bookings/#/documents/") -> fail(422, "Неизвестный вид документа")
                else -> fail(404, "Раздел пока недоступен на сервере")
            }
        }
    }

    // Accounts and sign-in

    /** Ten failed attempts for one phone within 15 minutes give 429 until the oldest of them ages out. */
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
        // The app reads "token" on one path and "access_token" on the other, so both are given.
        return JSONObject().put("token", token).put("access_token", token).put("token_type", "bearer").put("customer_id", a.id)
    }

    private fun login(call: Call): JSONObject {
        val phone = phoneOf(call.text("phone")) ?: fail(422, "Укажите телефон в формате +7 999 123-45-67")
        limit(phone)
        val account = accounts[phone]
        if (account == null || account.password != call.json.optString("password")) failed(phone, 401, "Неверный телефон или пароль")
        failures.remove(phone)
        return session(account)
    }

    private fun register(call: Call): JSONObject {
        val phone = phoneOf(call.text("phone")) ?: fail(422, "Укажите телефон в формате +7 999 123-45-67")
        val name = call.text("name")
        val password = call.json.optString("password")
        if (name.length !in 2..100) fail(422, "Укажите имя")
        if (password.trim().length < 12) fail(422, "Пароль должен быть не короче 12 символов")
        if (call.json.has("policy_accepted") && !call.json.optBoolean("policy_accepted")) fail(422, "Нужно согласие с политикой")
        if (phone in accounts) fail(409, "Этот номер уже зарегистрирован. Войдите или восстановите доступ.")
        val account = Account(next(), phone, name, password)
        // A new account starts with one vehicle so the garage, parts and wash screens have
        // something to show; its VIN is empty until the customer saves one.
        account.vehicles += JSONObject().put("id", next()).put("name", "Мой автомобиль").put("plate", "").put("vin", "").put("mileage", 0)
        accounts[phone] = account
        return session(account)
    }

    /** Issues a one-time code for PasswordRecoveryPage; a new code replaces the previous one. */
    private fun recoveryCode(call: Call, a: Account): JSONObject {
        if (call.json.optString("password") != a.password) fail(422, "Неверный пароль")
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        val code = (1..4).joinToString("-") { (1..4).map { alphabet[random.nextInt(alphabet.length)] }.joinToString("") }
        a.recoveryCode = code
        return JSONObject().put("code", code)
    }

    /** Spends the code, sets the new password and signs out every session of the account. */
    private fun recover(call: Call): JSONObject {
        val phone = phoneOf(call.text("phone")) ?: fail(422, "Проверьте телефон и код")
        limit(phone)
        val account = accounts[phone]
        val code = call.text("code").uppercase()
        if (account?.recoveryCode == null || account.recoveryCode != code) failed(phone, 422, "Проверьте телефон и код")
        val password = call.json.optString("password")
        if (password.trim().length < 12) fail(422, "Пароль должен быть не короче 12 символов")
        account.password = password
        account.recoveryCode = null
        tokens.values.removeIf { it === account }
        failures.remove(phone)
        return JSONObject().put("ok", true)
    }

    // Customer payload

    private fun payload(a: Account) = JSONObject()
        .put("customer_id", a.id).put("name", a.name).put("phone", a.phone)
        .put("vehicles", rows(a.vehicles))
        .put("requests", rows(a.requests.reversed()))
        // Service records, reminders, recommendations, promotions and loyalty points are entered
        // by the service's staff, which the stand-in does not have, so they stay empty.
        .put("records", JSONArray()).put("reminders", JSONArray()).put("recommendations", JSONArray()).put("offers", JSONArray())
        .put("loyalty", JSONObject().put("balance", 0).put("entries", JSONArray()))
        .put("expenses", rows(a.expenses))
        .put("notifications", rows(a.notifications.reversed()))
        .put("shares", rows(a.shares))
        .put("shared_vehicles", rows(sharedWith(a).map { (_, vehicle) -> vehicle }))
        .put("slots", rows(freeSlots()))
        .also { data -> attention(a).let { counts -> counts.keys().forEach { data.put(it, counts.get(it)) } } }

    private fun attention(a: Account) = JSONObject()
        .put("chat_unread", chatUnread(a))
        .put("partner_chat_unread", washThreads(a).sumOf { it.getInt("unread") })
        .put("tow_chat_unread", towThreads(a).sumOf { it.getInt("unread") })
        .put("notification_unread", a.notifications.count { !it.getBoolean("read") })
        .put("notification_latest_id", a.notifications.lastOrNull()?.getInt("id") ?: 0)

    private fun notify(a: Account, title: String, body: String): JSONObject = JSONObject().put("id", next()).put("title", title).put("body", body)
        .put("read", false).put("created_at", now().toString()).also { a.notifications += it }

    private fun vehicle(a: Account, id: Int) = a.vehicles.byId(id) ?: fail(404, "Автомобиль не найден")

    private fun ownVehicle(call: Call, a: Account) = a.vehicles.byId(call.json.optInt("vehicle_id")) ?: fail(422, "Выберите свой автомобиль")

    private fun once(a: Account, key: String, make: () -> JSONObject): JSONObject =
        if (key.substringAfter(':').isBlank()) make() else a.keys.getOrPut(key, make)

    // Requests, bookings and tow

    /** Three days ahead, four one-hour slots a day at the one bay, less the ones already booked. */
    private fun freeSlots(): List<JSONObject> {
        val today = LocalDate.now(zone)
        return (1L..3L).flatMap { day ->
            listOf(10, 12, 14, 16).map { hour ->
                val date = today.plusDays(day)
                val start = date.atTime(hour, 0).atZone(zone).toOffsetDateTime()
                JSONObject().put("id", (date.toEpochDay() % 100_000).toInt() * 100 + hour).put("bay", "Сервисный пост 1")
                    .put("starts_at", start.toString()).put("ends_at", start.plusHours(1).toString())
            }
        }.filter { it.getInt("id") !in takenSlots }
    }

    private fun slot(call: Call) = freeSlots().byId(call.json.optInt("slot_id")) ?: fail(422, "Это время уже занято или недоступно. Выберите другое.")

    private fun newRequest(call: Call, a: Account, kind: String): JSONObject {
        val vehicle = ownVehicle(call, a)
        val request = JSONObject(call.json.toString()).put("id", next()).put("vehicle_id", vehicle.getInt("id")).put("kind", kind)
            .put("status", "new").put("staff_note", "").put("description", call.text("description")).put("created_at", now().toString())
        a.requests += request
        a.details[request.getInt("id")] = JSONObject().put("progress", JSONObject().put("stage", "accepted").put("version", 1).put("note", "Заявка принята"))
            .put("events", JSONArray().put(JSONObject().put("id", next()).put("stage", "accepted").put("note", "Заявка принята").put("created_at", now().toString())))
            .put("estimates", JSONArray()).put("messages", JSONArray()).put("attachments", JSONArray())
        return request
    }

    private fun booking(call: Call, a: Account): JSONObject {
        val slot = slot(call)
        val request = newRequest(call, a, "repair").put("preferred_at", slot.getString("starts_at"))
        takenSlots[slot.getInt("id")] = request.getInt("id")
        // The stand-in's service answers each booking with a diagnostics estimate to decide on.
        val estimate = JSONObject().put("id", next()).put("revision", 1).put("additional", false)
            .put("title", "Диагностика: ${request.optString("description").ifBlank { "по записи" }}").put("status", "pending").put("total_kopecks", 150_000)
            .put("lines", JSONArray().put(JSONObject().put("name", "Компьютерная диагностика").put("quantity", 1).put("unit_kopecks", 150_000)))
        a.details.getValue(request.getInt("id")).put("booking", slot).getJSONArray("estimates").put(estimate)
        notify(a, "Смета готова", "Посмотрите смету по заявке №${request.getInt("id")}.").put("request_id", request.getInt("id"))
        return request
    }

    private fun tow(call: Call, a: Account): JSONObject {
        val origin = place(call.json.opt("origin"))
        val destination = place(call.json.opt("destination"))
        val km = distance(origin, destination) / 1000
        val request = newRequest(call, a, "tow").put("price_kopecks", (150_000 + km * 4_000).roundToLong() / 10_000 * 10_000)
        a.details.getValue(request.getInt("id")).put("origin", JSONObject().put("latitude", origin.getDouble("latitude")).put("longitude", origin.getDouble("longitude")))
        // The stand-in assigns a driver at once, so the tow chat opens with the request.
        a.towChats[request.getInt("id")] = mutableListOf()
        return request
    }

    /** A tow end point given as text is geocoded; one given as {latitude, longitude} is used as is. */
    private fun place(value: Any?): JSONObject = when {
        value is JSONObject && value.has("latitude") && value.has("longitude") -> value
        value is String && value.isNotBlank() -> locate(value)
        else -> fail(422, "Укажите, откуда и куда везти автомобиль")
    }

    private fun request(a: Account, id: Int) = a.requests.byId(id) ?: fail(404, "Заявка не найдена")

    private fun detail(a: Account, id: Int): JSONObject = a.details.getValue(request(a, id).getInt("id")).put("request", request(a, id))

    private fun requestMessage(call: Call, a: Account, id: Int): JSONObject {
        val body = call.text("body")
        if (body.length !in 1..2000) fail(422, "Сообщение должно быть от 1 до 2000 символов")
        val message = JSONObject().put("id", next()).put("sender_kind", "customer").put("body", body).put("created_at", now().toString())
        detail(a, id).getJSONArray("messages").put(message)
        return message
    }

    private fun reschedule(call: Call, a: Account, id: Int): JSONObject {
        val request = request(a, id)
        if (request.getString("kind") != "repair" || request.getString("status") in listOf("done", "cancelled")) fail(409, "Эту заявку нельзя перенести.")
        val slot = slot(call)
        takenSlots.values.remove(id)
        takenSlots[slot.getInt("id")] = id
        request.put("preferred_at", slot.getString("starts_at")).put("slot_id", slot.getInt("id")).put("status", "new")
        return detail(a, id).put("booking", slot)
    }

    private fun attach(call: Call, a: Account, id: Int): JSONObject {
        request(a, id)
        val mime = call.headers.getFirst("Content-Type").orEmpty().substringBefore(';').trim().lowercase()
        val name = call.query["name"].orEmpty().trim()
        if (name.isEmpty() || call.bytes.isEmpty()) fail(422, "Файл пуст или без имени")
        if (call.bytes.size > 20 * 1024 * 1024) fail(413, "Файл больше 20 МБ")
        if (mime.substringBefore('/') !in listOf("image", "video", "audio") && mime != "application/pdf") fail(415, "Тип файла не поддерживается")
        val item = JSONObject().put("id", UUID.randomUUID().toString()).put("name", name).put("mime", mime).put("size", call.bytes.size)
            .put("purpose", if (mime.startsWith("image/")) "photo" else "document").put("created_at", now().toString())
        media[item.getString("id")] = a to item
        mediaBytes[item.getString("id")] = call.bytes
        detail(a, id).getJSONArray("attachments").put(item)
        return item
    }

    private fun decide(call: Call, a: Account, id: Int): JSONObject {
        val decision = call.text("decision")
        if (decision !in listOf("approved", "declined")) fail(422, "Решение: approved или declined")
        val requestId = a.details.entries.firstOrNull { (_, detail) -> detail.rows("estimates").byId(id) != null }?.key ?: fail(404, "Смета не найдена")
        val estimate = a.details.getValue(requestId).rows("estimates").byId(id)!!
        if (estimate.getString("status") != "pending") fail(409, "По этой смете решение уже принято.")
        estimate.put("status", decision)
        val detail = a.details.getValue(requestId)
        val progress = detail.getJSONObject("progress")
        progress.put("version", progress.getInt("version") + 1)
        detail.getJSONArray("events").put(JSONObject().put("id", next()).put("stage", "estimate").put("created_at", now().toString())
            .put("note", if (decision == "approved") "Смета согласована" else "Смета отклонена"))
        if (decision == "approved") request(a, requestId).let { if (it.getString("status") == "new") it.put("status", "in_progress") }
        return estimate
    }

    private fun expense(call: Call, a: Account): JSONObject {
        ownVehicle(call, a)
        if (call.text("title").isEmpty() || call.json.optLong("amount_kopecks") <= 0) fail(422, "Укажите название и сумму")
        return JSONObject(call.json.toString()).put("id", next()).put("spent_on", call.text("spent_on").ifEmpty { LocalDate.now(zone).toString() })
            .also { a.expenses += it }
    }

    // Family access

    private fun share(call: Call, a: Account, vehicleId: Int): JSONObject {
        vehicle(a, vehicleId)
        val phone = phoneOf(call.text("phone")) ?: fail(422, "Укажите телефон в формате +7 999 123-45-67")
        if (phone == a.phone) fail(422, "Нельзя открыть доступ самому себе")
        if (a.shares.any { it.getInt("vehicle_id") == vehicleId && it.getString("phone") == phone }) fail(409, "Доступ для этого номера уже открыт.")
        return JSONObject().put("id", next()).put("vehicle_id", vehicleId).put("phone", phone).put("name", accounts[phone]?.name ?: "Член семьи")
            .also { a.shares += it }
    }

    private fun sharedWith(a: Account) = accounts.values.flatMap { owner ->
        owner.shares.filter { it.getString("phone") == a.phone }.mapNotNull { share -> owner.vehicles.byId(share.getInt("vehicle_id"))?.let { owner to it } }
    }

    private fun sharedVehicle(a: Account, id: Int): JSONObject {
        val vehicle = sharedWith(a).firstOrNull { (_, vehicle) -> vehicle.getInt("id") == id }?.second ?: fail(404, "Автомобиль не найден")
        return JSONObject().put("vehicle", vehicle).put("records", JSONArray()).put("reminders", JSONArray()).put("recommendations", JSONArray())
    }

    // Parts

    private fun partsOf(a: Account, vehicleId: Int): JSONObject {
        val requests = a.parts[vehicleId].orEmpty()
        // An offer's price is held for a day; after that the app asks for a refresh.
        requests.filter { it.getString("status") == "quoted" && OffsetDateTime.parse(it.getString("quoted_at")).isBefore(now().minusDays(1)) }
            .forEach { request -> request.rows("offers").forEach { it.put("expired", true) } }
        return JSONObject().put("requests", rows(requests.reversed()))
    }

    private fun partRequest(call: Call, a: Account, vehicleId: Int): JSONObject {
        val vehicle = vehicle(a, vehicleId)
        val description = call.text("description")
        if (description.length !in 1..1000) fail(422, "Опишите деталь")
        // One client path sends requested_article, requested_brand and idempotency_key, the other
        // article, brand and request_key.
        val article = call.text("requested_article").ifEmpty { call.text("article") }.uppercase()
        val brand = call.text("requested_brand").ifEmpty { call.text("brand") }
        return once(a, "parts:" + call.text("idempotency_key").ifEmpty { call.text("request_key") }) {
            val request = JSONObject().put("id", next()).put("description", description).put("vin", vehicle.optString("vin"))
                .put("requested_article", article).put("requested_brand", brand).put("created_at", now().toString())
            // With an article the stand-in's catalogue quotes at once; without one a specialist has
            // to pick the part by VIN, so the request stays new.
            if (article.isEmpty()) request.put("status", "new").put("offers", JSONArray()) else quote(request)
            a.parts.getOrPut(vehicleId) { mutableListOf() } += request
            request
        }
    }

    /** Offers for the requested article and one analog, priced from the article, valid for a day. */
    private fun quote(request: JSONObject): JSONObject {
        val article = request.getString("requested_article")
        val hash = sha256((article + request.getString("requested_brand")).toByteArray())
        val price = 100_000L + Integer.parseInt(hash.take(3), 16) * 1_000L
        val offers = JSONArray()
            .put(JSONObject().put("id", next()).put("name", request.getString("description")).put("brand", request.getString("requested_brand").ifEmpty { "OEM" })
                .put("article", article).put("is_requested", true).put("price_kopecks", price).put("delivery_days", hash[3].digitToInt(16) % 4).put("multiplicity", 1).put("expired", false))
            .put(JSONObject().put("id", next()).put("name", request.getString("description") + " — аналог").put("brand", "ANALOG")
                .put("article", "$article-A").put("is_requested", false).put("price_kopecks", price * 8 / 10).put("delivery_days", 2).put("multiplicity", 1).put("expired", false))
        return request.put("status", "quoted").put("quoted_at", now().toString()).put("offers", offers)
            .put("labor_estimate", JSONObject().put("available", true).put("title", "Замена: ${request.getString("description")}")
                .put("price_min_kopecks", 150_000).put("price_max_kopecks", 150_000 + price / 2)
                .put("disclaimer", "Ориентировочная стоимость работ. Точную стоимость можно узнать в сервисе после диагностики."))
    }

    private fun refreshPart(a: Account, id: Int): JSONObject {
        val request = a.parts.values.flatten().byId(id) ?: fail(404, "Запрос не найден")
        if (request.getString("status") != "quoted") fail(409, "Это предложение нельзя обновить. Отправьте новый запрос.")
        return quote(request)
    }

    /** Saves the VIN; parts requests made for another VIN are marked vehicle_changed and lose their prices. */
    private fun vin(call: Call, a: Account, id: Int): JSONObject {
        val vehicle = vehicle(a, id)
        val vin = call.text("vin").uppercase()
        if (!vin.matches(Regex("[A-HJ-NPR-Z0-9]{17}"))) fail(422, "VIN — 17 латинских букв и цифр без I, O и Q")
        vehicle.put("vin", vin)
        a.parts[id].orEmpty().filter { it.optString("vin") != vin }.forEach { request ->
            request.put("status", "vehicle_changed")
            request.rows("offers").forEach { it.put("expired", true).put("price_kopecks", JSONObject.NULL) }
        }
        return vehicle
    }

    // Service chat

    private fun chatUnread(a: Account) = a.chat.count { it.getString("sender_kind") == "service" && it.getInt("id") > a.customerRead }

    /** Newest first, at most limit messages below before_id; has_more says older ones remain. */
    private fun chatPage(call: Call, a: Account): JSONObject {
        val limit = (call.query["limit"]?.toIntOrNull() ?: 50).coerceIn(1, 100)
        val before = call.query["before_id"]?.toIntOrNull() ?: Int.MAX_VALUE
        val older = a.chat.filter { it.getInt("id") < before }
        return JSONObject().put("messages", rows(older.takeLast(limit).reversed())).put("has_more", older.size > limit)
            .put("unread", chatUnread(a)).put("customer_read_through", a.customerRead)
            .put("service_read_through", a.serviceRead).put("service_read_id", a.serviceRead)
    }

    private fun chatSend(call: Call, a: Account): JSONObject {
        val body = call.text("body")
        if (body.length !in 1..2000) fail(422, "Сообщение должно быть от 1 до 2000 символов")
        return once(a, "chat:" + call.text("idempotency_key").ifEmpty { call.text("message_key") }) {
            JSONObject().put("id", next()).put("sender_kind", "customer").put("body", body).put("created_at", now().toString()).also { a.chat += it }
        }
    }

    // Chat hub and its settings

    private fun preferences(a: Account) = JSONObject().put("chat_groups", JSONArray(a.chatGroups)).put("chat_labels", JSONObject(a.chatLabels.toString()))

    private fun savePreferences(call: Call, a: Account): JSONObject {
        val groups = call.json.optJSONArray("chat_groups")?.let { array -> (0 until array.length()).map { array.optString(it) } } ?: a.chatGroups
        if (groups.size != 3 || groups.toSet() != setOf("service", "wash", "tow")) fail(422, "Порядок должен содержать service, wash и tow")
        val labels = call.json.optJSONObject("chat_labels") ?: a.chatLabels
        val saved = JSONObject()
        labels.keys().forEach { key ->
            val label = labels.optString(key).trim()
            if (key !in groups || label.length !in 1..60) fail(422, "Название чата — от 1 до 60 символов")
            saved.put(key, label)
        }
        a.chatGroups = groups
        a.chatLabels = saved
        return preferences(a)
    }

    // Tow chats

    private fun towMessages(a: Account, id: Int) = a.towChats[id] ?: fail(404, "Чат эвакуации не найден")

    private fun towOpen(a: Account, id: Int) = request(a, id).getString("status") !in listOf("done", "cancelled")

    private fun towThreads(a: Account) = a.towChats.map { (id, messages) ->
        JSONObject().put("request_id", id).put("name", "Водитель эвакуатора").put("active", towOpen(a, id))
            .put("unread", messages.count { it.getString("sender_kind") != "customer" && it.getInt("id") > (a.towRead[id] ?: 0) })
    }

    private fun towChat(a: Account, id: Int) = JSONObject().put("items", rows(towMessages(a, id))).put("writable", towOpen(a, id))

    private fun towSend(call: Call, a: Account, id: Int): JSONObject {
        val messages = towMessages(a, id)
        if (!towOpen(a, id)) fail(409, "Эвакуация завершена, переписка закрыта.")
        val body = call.text("body")
        if (body.length !in 1..2000) fail(422, "Сообщение должно быть от 1 до 2000 символов")
        return once(a, "tow:$id:" + call.text("idempotency_key")) {
            JSONObject().put("id", next()).put("sender_kind", "customer").put("body", body).put("created_at", now().toString()).also { messages += it }
        }
    }

    // Washes

    private fun wash(id: Int) = washes.byId(id) ?: fail(404, "Автомойка не найдена")

    private fun washBooking(call: Call, a: Account, partnerId: Int): JSONObject {
        val partner = wash(partnerId)
        val vehicle = ownVehicle(call, a)
        val service = partner.rows("services").byId(call.json.optInt("service_id")) ?: fail(422, "Выберите услугу этой мойки")
        val starts = try { OffsetDateTime.parse(call.text("starts_at")) } catch (_: Exception) { fail(422, "Укажите желаемое время") }
        if (starts.isBefore(now())) fail(422, "Время уже прошло")
        if (call.text("note").length > 1000) fail(422, "Комментарий до 1000 символов")
        return once(a, "wash:" + call.text("request_key")) {
            JSONObject().put("id", next()).put("partner_id", partnerId).put("partner", partner.getString("name")).put("address", partner.getString("address"))
                .put("service_id", service.getInt("id")).put("service", service.getString("name")).put("vehicle_id", vehicle.getInt("id"))
                .put("starts_at", starts.toString()).put("note", call.text("note")).put("status", "requested")
                .put("price_kopecks", service.opt("price_from_kopecks")).put("created_at", now().toString())
                .also { a.washBookings += it; a.washChats.getOrPut(partnerId) { mutableListOf() } }
        }
    }

    /** A thread exists once the customer booked at or wrote to that wash. */
    private fun washThreads(a: Account) = a.washChats.map { (id, messages) ->
        JSONObject().put("partner_id", id).put("name", wash(id).getString("name"))
            .put("unread", messages.count { it.getString("sender") != "customer" && it.getInt("id") > (a.washRead[id] ?: 0) })
    }

    private fun washChat(a: Account, partnerId: Int): JSONObject {
        wash(partnerId)
        val messages = a.washChats[partnerId].orEmpty()
        return JSONObject().put("items", rows(messages)).put("last_id", messages.lastOrNull()?.getInt("id") ?: 0)
            .put("unread", messages.count { it.getString("sender") != "customer" && it.getInt("id") > (a.washRead[partnerId] ?: 0) })
    }

    private fun washSend(call: Call, a: Account, partnerId: Int): JSONObject {
        wash(partnerId)
        val body = call.text("body")
        if (body.length !in 1..2000) fail(422, "Сообщение должно быть от 1 до 2000 символов")
        return once(a, "wash-chat:$partnerId:" + call.text("message_key")) {
            JSONObject().put("id", next()).put("sender", "customer").put("body", body).put("created_at", now().toString())
                .also { a.washChats.getOrPut(partnerId) { mutableListOf() } += it }
        }
    }

    // Rental

    private fun rental(a: Account, id: Int) = a.rentals.byId(id) ?: fail(404, "Заявка на аренду не найдена")

    private fun bump(booking: JSONObject) = booking.put("version", booking.getInt("version") + 1)

    private fun rentalBooking(call: Call, a: Account): JSONObject {
        val car = cars.byId(call.json.optInt("car_id")) ?: fail(422, "Выберите автомобиль")
        if (!call.json.optBoolean("consent") || call.text("consent_version") != consentVersion) fail(422, "Нужно согласие на обработку документов")
        val starts = try { OffsetDateTime.parse(call.text("starts_at")) } catch (_: Exception) { fail(422, "Укажите время получения") }
        val ends = try { OffsetDateTime.parse(call.text("ends_at")) } catch (_: Exception) { fail(422, "Укажите время возврата") }
        if (!ends.isAfter(starts)) fail(422, "Возврат должен быть позже получения")
        return once(a, "rental:" + call.text("request_key")) {
            JSONObject().put("id", next()).put("car", car).put("starts_at", starts.toString()).put("ends_at", ends.toString())
                .put("status", "draft").put("version", 1).put("documents", JSONArray()).put("quote_kopecks", JSONObject.NULL)
                .put("terms", "").put("quote_expires_at", JSONObject.NULL).put("address", "").put("consent_version", consentVersion)
                .put("created_at", now().toString()).also { a.rentals += it }
        }
    }

    /** JPEG or PNG up to 8 MB, checked by Content-Type and by the file's first bytes; replaces a photo of the same kind. */
    private fun rentalDocument(call: Call, a: Account, id: Int, kind: String): JSONObject {
        val booking = rental(a, id)
        if (booking.getString("status") !in listOf("draft", "requested")) fail(409, "Документы уже нельзя менять.")
        val mime = call.headers.getFirst("Content-Type").orEmpty().substringBefore(';').trim().lowercase()
        val bytes = call.bytes
        if (bytes.isEmpty()) fail(422, "Файл пуст")
        if (bytes.size > 8 * 1024 * 1024) fail(413, "Фото больше 8 МБ")
        val jpeg = bytes.size > 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte()
        val png = bytes.size > 4 && bytes[0] == 0x89.toByte() && String(bytes, 1, 3, Charsets.US_ASCII) == "PNG"
        if (!(mime == "image/jpeg" && jpeg) && !(mime == "image/png" && png)) fail(415, "Нужно фото в формате JPEG или PNG")
        val document = JSONObject().put("id", next()).put("kind", kind).put("mime", mime).put("size", bytes.size).put("created_at", now().toString())
        booking.put("documents", rows(booking.rows("documents").filter { it.getString("kind") != kind } + document))
        rentalFiles[document.getInt("id")] = bytes
        bump(booking)
        return document
    }

    private fun deleteDocument(a: Account, id: Int): JSONObject {
        val booking = a.rentals.firstOrNull { it.rows("documents").byId(id) != null } ?: fail(404, "Документ не найден")
        if (booking.getString("status") !in listOf("draft", "requested", "cancelled", "done")) fail(409, "Документ нельзя удалить, пока идёт аренда.")
        booking.put("documents", rows(booking.rows("documents").filter { it.getInt("id") != id }))
        rentalFiles.remove(id)
        bump(booking)
        return JSONObject().put("ok", true)
    }

    private fun rentalStep(call: Call, a: Account, id: Int, step: String): JSONObject {
        val booking = rental(a, id)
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

    // Callbacks

    private fun callback(call: Call, a: Account): JSONObject {
        val phone = call.text("callback_phone").filter(Char::isDigit)
        if (phone.length !in 10..15) fail(422, "Укажите корректный номер телефона для перезвона")
        val key = "callback:" + call.text("idempotency_key").ifEmpty { call.text("request_id") }
        a.keys[key]?.let { return JSONObject().put("item", it).put("status", it.getString("status")) }
        if (a.callbacks.any { it.getString("status") in listOf("new", "in_progress") }) fail(409, "Заявка на обратный звонок уже принята. Сотрудник перезвонит.")
        val item = once(a, key) {
            JSONObject().put("id", next()).put("callback_phone", phone).put("reason", call.text("reason")).put("status", "new")
                .put("created_at", now().toString()).also { a.callbacks += it }
        }
        return JSONObject().put("item", item).put("status", item.getString("status"))
    }

    // Push

    private fun pushConfig(): JSONObject =
        if (!pushConfigured) JSONObject().put("configured", false)
        else JSONObject().put("configured", true).put("config", JSONObject().put("application_id", "1:000000000000:android:5743616e64496e")
            .put("api_key", "stand-in-api-key").put("project_id", "lorromex-stand-in").put("sender_id", "000000000000"))

    /** Keeps the device for this account; the same device id with another secret belongs to someone else. */
    private fun device(call: Call, a: Account): JSONObject {
        if (!pushConfigured) fail(409, "Уведомления на сервере не настроены.")
        val id = call.text("device_id")
        val token = call.text("token")
        val secret = call.text("secret")
        if (id.isEmpty() || token.isEmpty() || secret.length < 16) fail(422, "Нужны device_id, token и secret")
        val known = devices[id]
        if (known != null && known.secret != secret) fail(409, "Это устройство уже привязано с другим ключом.")
        val device = if (known != null && known.account === a) known.apply { this.token = token; enabled = true }
            else Device(id, a, token, secret, UUID.randomUUID().toString()).also { devices[id] = it }
        return JSONObject().put("device_id", device.id).put("subscription_id", device.subscription)
    }

    // Geo

    /** Every address lands near the centre of Tomsk, at a point worked out from the address text. */
    private fun locate(query: String): JSONObject {
        val hash = sha256(query.lowercase().toByteArray())
        val latitude = 56.4846 + (Integer.parseInt(hash.substring(0, 4), 16) / 65535.0 - 0.5) * 0.12
        val longitude = 84.9476 + (Integer.parseInt(hash.substring(4, 8), 16) / 65535.0 - 0.5) * 0.2
        return JSONObject().put("name", query).put("address", "Томск, $query")
            .put("latitude", Math.round(latitude * 1e6) / 1e6).put("longitude", Math.round(longitude * 1e6) / 1e6)
    }

    private fun distance(from: JSONObject, to: JSONObject): Double {
        val (lat1, lon1) = Math.toRadians(from.getDouble("latitude")) to Math.toRadians(from.getDouble("longitude"))
        val (lat2, lon2) = Math.toRadians(to.getDouble("latitude")) to Math.toRadians(to.getDouble("longitude"))
        val h = sin((lat2 - lat1) / 2).let { it * it } + cos(lat1) * cos(lat2) * sin((lon2 - lon1) / 2).let { it * it }
        return 2 * 6_371_000 * asin(sqrt(h))
    }

    /** Along the streets, as the stand-in sees them: first along the latitude, then along the longitude, at 30 km/h. */
    private fun geoRoute(call: Call): JSONObject {
        val origin = call.json.optJSONObject("origin") ?: fail(422, "Нет точки отправления")
        val destination = call.json.optJSONObject("destination") ?: fail(422, "Нет точки назначения")
        val corner = JSONObject().put("latitude", destination.getDouble("latitude")).put("longitude", origin.getDouble("longitude"))
        val meters = distance(origin, corner) + distance(corner, destination)
        val line = JSONArray(listOf(origin, corner, destination).map { JSONArray().put(it.getDouble("longitude")).put(it.getDouble("latitude")) })
        return JSONObject().put("lines", JSONArray().put(line)).put("distance_m", meters.roundToLong()).put("duration_s", (meters / (30_000.0 / 3600)).roundToLong())
    }

    // Pictures

    /** A small PNG of a car drawn in colours taken from the key, made once per key. */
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
