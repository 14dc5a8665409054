/*
 * Holds the customer's session and screen state as Compose-observable properties, and runs every
 * server call in viewModelScope. Restore, login, register, demo and logout each start a new
 * session and bump generation, and user actions bump operationSequence. A coroutine that captured
 * older values discards its result instead of writing into a newer session. Most writes go through
 * operation, which cancels the previous job, sets busy, turns failures into error and then reloads
 * the customer payload into data. In demo mode the same public methods edit JSON copies locally
 * and never call the network, while chat uses its own jobs and chatSequence so it never touches
 * busy.
 */
package ru.lorromex.client

import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.core.content.FileProvider
import java.time.LocalTime
import java.time.OffsetDateTime
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate

/**
 * app is also passed to CustomerSignIn, CustomerAlerts, the content resolver and launchFile, so
 * every helper runs against the same Application.
 */
class CustomerState(internal val app: Application) : AndroidViewModel(app) {

    /**
     * Null when signed out or in demo mode; operation, loadChat, readChat, refreshAttention and
     * startPushSync then return without doing anything.
     */
    internal var token: String? = null
    /**
     * Customer payload from the "customer" endpoint, or the locally built demo payload. Most
     * actions replace it with a fresh object rather than editing it.
     */
    var data by mutableStateOf<JSONObject?>(null)
        internal set
    var demo by mutableStateOf(false)
        internal set
    var busy by mutableStateOf(false)
        internal set
    var error by mutableStateOf<String?>(null)
    private var noticeState by mutableStateOf<String?>(null)
    /**
     * Counts every non-null notice, so a screen can react even when the same text is posted twice
     * in a row.
     */
    var successSignal by mutableIntStateOf(0)
        private set
    var notice: String?
        get() = noticeState
        set(value) {
            noticeState = value
            // Example: posting "Сохранено" twice moves successSignal from 0 to 2 although the
            // notice text stays the same; clearing to null leaves the count alone.
            if (value != null) successSignal++
        }
    /**
     * Set by stamp from LocalTime.toString, so 14:05:09 gives "14:05:09" but 14:05:00 gives
     * "14:05", because zero seconds are dropped.
     */
    var lastUpdated by mutableStateOf<String?>(null)
        private set

    var partsData by mutableStateOf<JSONObject?>(null)
        internal set
    /**
     * Vehicle whose parts list is shown; 0 means none, and refresh then skips the parts reload.
     */
    var partsVehicleId by mutableIntStateOf(0)
        internal set
    /**
     * Demo parts per vehicle id, so demo edits survive switching between vehicles until clearParts
     * empties it.
     */
    private val demoParts = mutableMapOf<Int, JSONObject>()
    /**
     * Id of the open request; 0 means none, and send, feature and refresh reload detail only when
     * it is above 0.
     */
    var detailId by mutableIntStateOf(0)
        private set
    var detail by mutableStateOf<JSONObject?>(null)
        internal set
    var slots by mutableStateOf<List<JSONObject>>(emptyList())
        private set
    var shared by mutableStateOf<JSONObject?>(null)
        private set

    var chatMessages by mutableStateOf<List<JSONObject>>(emptyList())
        private set
    var chatMore by mutableStateOf(false)
        internal set
    var chatLoading by mutableStateOf(false)
        internal set
    var chatSending by mutableStateOf(false)
        internal set
    var chatError by mutableStateOf<String?>(null)
        private set
    /**
     * Highest message id the service has read, taken from service_read_through on each chat load.
     */
    var chatServiceRead by mutableIntStateOf(0)
        internal set
    var chatDraft by mutableStateOf("")
    /**
     * Last body sent and the idempotency key made for it; a retry with the same text reuses the
     * key, and a successful send clears both.
     */
    internal var chatPendingBody = ""
    internal var chatPendingKey = ""

    private var chatJob: Job? = null
    private var chatSendJob: Job? = null
    private var chatReadJob: Job? = null
    /**
     * Bumped by loadChat, sendChat and clearChat; a chat load writes its result only while its
     * captured value still matches.
     */
    internal var chatSequence = 0
    /**
     * Highest message id this customer has marked read; readChat ignores any id at or below it.
     */
    private var chatReadThrough = 0

    var alertsEnabled by mutableStateOf(CustomerAlerts.enabled(app))
        private set
    var alertsStatus by mutableStateOf("")
        private set
    var savedSignIn by mutableStateOf(false)
        internal set

    private var job: Job? = null
    private var refreshJob: Job? = null
    private var pushSyncJob: Job? = null
    private var attentionJob: Job? = null
    /**
     * Changes whenever the session changes; every coroutine compares its captured copy before
     * writing state.
     */
    internal var generation = 0
    /**
     * Changes on each new operation or session, so only the newest operation clears busy or
     * reports an error.
     */
    internal var operationSequence = 0

    init {
        CustomerSignIn.initialize(app)
        savedSignIn = CustomerSignIn.hasSaved()
        // A saved sign-in is resumed as soon as the model is created, before any screen asks for
        // it.
        if (savedSignIn) restoreSignIn()
    }

    /**
     * Ignored while busy. The lambda passed to restore tells it whether this attempt still belongs
     * to the current session.
     */
    fun restoreSignIn() {
        if (busy) return
        val requestGeneration = ++generation
        val requestOperation = ++operationSequence
        busy = true
        error = null
        job = viewModelScope.launch {
            try {
                val restored = CustomerSignIn.restore(app) {
                    requestGeneration == generation
                }
                if (restored == null) {
                    // The saved entry may have been dropped during the failed restore, so the flag
                    // is read again instead of being kept.
                    savedSignIn = CustomerSignIn.hasSaved()
                    if (requestGeneration == generation && requestOperation == operationSequence) {
                        error = "Не удалось восстановить вход. Проверьте интернет и попробуйте ещё раз."
                    }
                    return@launch
                }
                // Logout or demo may have started during restore; a stale result must not bring
                // the old token back.
                if (requestGeneration != generation || requestOperation != operationSequence) return@launch
                token = restored.token
                data = restored.data
                demo = false
                savedSignIn = true
                syncAlerts()
            } catch (_: CancellationException) {
            } catch (exception: Exception) {
                if (requestGeneration == generation && requestOperation == operationSequence) {
                    error = message(exception)
                }
            } finally {
                // Only the owning attempt clears busy; a newer session has already set busy
                // itself, or logout and startDemo reset it.
                if (requestGeneration == generation && requestOperation == operationSequence) busy = false
            }
        }
    }

    fun login(phone: String, password: String, remember: Boolean = true) = authenticate(
        phone, password, remember,
    )

    fun register(name: String, phone: String, password: String, remember: Boolean) =
        authenticate(phone, password, remember, name)

    /**
     * A null name means login; otherwise it registers and sends policy_accepted as true. Parts and
     * chat from any earlier account are cleared before the request goes out.
     */
    private fun authenticate(
        phone: String,
        password: String,
        remember: Boolean,
        name: String? = null,
    ) {
        if (busy) return
        clearParts()
        clearChat()
        busy = true
        error = null
        val requestGeneration = ++generation
        val requestOperation = ++operationSequence
        job = viewModelScope.launch {
            try {
                val payload = JSONObject().put("phone", phone).put("password", password)
                val path = if (name == null) {
                    payload.put("remember", remember)
                    "auth/customer/login"
                } else {
                    payload.put("name", name).put("policy_accepted", true).put("remember", remember)
                    "auth/customer/register"
                }
                val response = api(path, null, "POST", payload)
                // Checked after every suspension, since logout or demo may have replaced the
                // session while the request was in flight.
                if (requestGeneration != generation || requestOperation != operationSequence) return@launch
                val newToken = response.getString("token")
                val payloadData = api("customer", newToken)
                if (requestGeneration != generation || requestOperation != operationSequence) return@launch
                // When remember is false the save is never attempted and saved stays false.
                val saved = remember && CustomerSignIn.saveAfterAccount(
                    app,
                    phone,
                    password,
                    newToken,
                    payloadData,
                ) { requestGeneration == generation && requestOperation == operationSequence }
                if (requestGeneration != generation || requestOperation != operationSequence) return@launch
                token = newToken
                data = payloadData
                demo = false
                // Either a saved entry that already existed or this save counts as a stored
                // sign-in.
                savedSignIn = CustomerSignIn.hasSaved() || saved
                if (remember && !saved) {
                    notice = "Вход выполнен, но устройство не позволило сохранить его. " +
                        "При следующем запуске придётся войти заново."
                }
                syncAlerts()
            } catch (_: CancellationException) {
            } catch (exception: Exception) {
                if (requestGeneration == generation && requestOperation == operationSequence) {
                    error = message(exception)
                }
            } finally {
                if (requestGeneration == generation && requestOperation == operationSequence) busy = false
            }
        }
    }

    /**
     * Credentials are kept, so a real account can still be restored later. The running job is
     * cancelled and both counters move, so pending coroutines drop their results before the demo
     * payload appears.
     */
    fun startDemo() {
            CustomerSignIn.clear(removeCredentials = false)
        clearParts()
        clearChat()
        job?.cancel(); generation++; operationSequence++; pushSyncJob?.cancel(); attentionJob?.cancel(); token = null
        busy = false; error = null; notice = null; demo = true
        // The demo payload is built fresh each time and then extended by addDemoFeatures.
        data = demoData().also(::addDemoFeatures); detailId = 0; detail = null
        lastUpdated = null
    }

    /**
     * Resets all session, detail, slot, parts, chat and alert state at once. The generation bump
     * makes every pending coroutine ignore its result.
     */
    fun logout() {
        clearParts()
        clearChat()
        // Read before CustomerSignIn.clear runs and before token is set to null a few steps later,
        // so the server call below still has a value.
        val authorization = token?.let(CustomerSignIn::current)
        // In demo mode the stored credentials are left in place, because demo never replaced them.
        CustomerSignIn.clear(removeCredentials = !demo)
        savedSignIn = CustomerSignIn.hasSaved()
        job?.cancel(); generation++; operationSequence++; pushSyncJob?.cancel(); attentionJob?.cancel(); token = null; data = null; demo = false; busy = false
        error = null; notice = null; lastUpdated = null; detailId = 0; detail = null
        shared = null; slots = emptyList(); CustomerAlerts.clear(app)
        // Launched apart from job, so later cancels of job do not stop the sign-out call.
        if (authorization != null) viewModelScope.launch {
            CustomerSignIn.deauthorize(authorization)
        }
    }

    /**
     * A background reload that leaves busy alone and reports failures through notice instead of
     * error. It is skipped while busy, in demo, signed out or while a refresh is already running.
     */
    fun refresh() {
        if (busy || demo || token == null || refreshJob?.isActive == true) return
        val requestToken = token ?: return
        val requestGeneration = generation
        val requestOperation = operationSequence
        val sessionCurrent = { requestGeneration == generation && requestOperation == operationSequence }
        // The open request and parts vehicle are read at the start, so what is reloaded is what
        // was on screen when the refresh began.
        val requestDetail = detailId
        val requestParts = partsVehicleId
        refreshJob = viewModelScope.launch {
            try {
                val fresh = api("customer", requestToken)
                if (!sessionCurrent()) return@launch
                data = fresh
                stamp()
                // Each is written only while the session and that request or vehicle are still current.
                if (requestDetail > 0) api("customer/requests/$requestDetail", requestToken).let {
                    if (sessionCurrent() && requestDetail == detailId) detail = it
                }
                if (requestParts > 0) api("customer/vehicles/$requestParts/parts", requestToken).let {
                    if (sessionCurrent() && requestParts == partsVehicleId) partsData = it
                }
                // The stored copy is refreshed only if this token is still in use and
                // CustomerSignIn still knows it.
                if (token == requestToken && CustomerSignIn.current(requestToken) != null) {
                    CustomerSignIn.refreshAfterAccount(
                        app,
                        requestToken,
                        fresh,
                        sessionCurrent,
                    )
                }
                syncAlerts()
            } catch (_: CancellationException) {
            } catch (exception: Exception) {
                if (sessionCurrent()) {
                    notice = message(exception)
                }
            }
        }
    }

    fun clearPartsHistory(id: Int) {
        // Demo clearing copies the current parts data, or an empty object when there is none, and
        // replaces its requests with an empty array.
        if (demo) {
            val cleared = JSONObject(partsData?.toString() ?: "{}").put("requests", JSONArray())
            partsData = cleared
            demoParts[id] = cleared
            notice = "История подборов очищена"
            return
        }
        operation { requestToken ->
            partsData = api("customer/vehicles/$id/parts", requestToken, "DELETE")
            notice = "История подборов очищена"
        }
    }

    /**
     * Generic write. In demo mode, local edits a copy of data that then replaces data; online, the
     * request is sent and then data and any open detail are reloaded.
     */
    fun send(
        path: String,
        method: String,
        body: JSONObject,
        success: String,
        local: (JSONObject) -> Unit,
        done: () -> Unit,
    ) {
        if (busy) return
        if (demo) {
            val updated = JSONObject(data.toString())
            local(updated); data = updated; notice = "Демонстрация: $success"; done(); return
        }
        operation {
            // If the session ended meanwhile, the block ends early, so neither notice nor done
            // runs.
            api(path, token ?: return@operation, method, body)
            data = api("customer", token ?: return@operation)
            stamp()
            detail = if (detailId > 0) api("customer/requests/$detailId", token ?: return@operation) else null
            notice = success; done()
        }
    }

    /**
     * Captures the token and generation, cancels any earlier job and takes a new
     * operationSequence, so the cancelled job's finally no longer matches and cannot clear busy.
     * Without a token nothing runs and busy stays unchanged.
     */
    private fun operation(block: suspend (String) -> Unit) {
        val requestToken = token ?: return
        val requestGeneration = generation
        job?.cancel()
        val requestOperation = ++operationSequence
        busy = true; error = null
        job = viewModelScope.launch {
            try {
                block(requestToken)
            } catch (_: CancellationException) {
            } catch (exception: ApiError) {
                if (exception.status == 401 && requestGeneration == generation && requestOperation == operationSequence) {
                    // logout resets error to null, so the message must be set after it. logout
                    // also bumps generation and clears busy, so the finally check fails
                    // harmlessly.
                    logout(); error = "Войдите снова, чтобы продолжить"
                } else if (requestGeneration == generation && requestOperation == operationSequence) error = message(exception)
            } catch (exception: Exception) {
                if (requestGeneration == generation && requestOperation == operationSequence) {
                    error = message(exception)
                }
            } finally {
                if (requestGeneration == generation && requestOperation == operationSequence) busy = false
            }
        }
    }

    private fun clearParts() {
        partsData = null
        partsVehicleId = 0
        demoParts.clear()
    }

    fun loadParts(vehicleId: Int) {
        // The list is cleared only when the vehicle changes, so reloading the same vehicle keeps
        // the old list visible while it loads.
        if (partsVehicleId != vehicleId) partsData = null
        partsVehicleId = vehicleId
        if (demo) {
            partsData = demoParts.getOrPut(vehicleId) { demoPartsData(vehicleId) }
            return
        }
        operation { requestToken ->
            partsData = api("customer/vehicles/$vehicleId/parts", requestToken)
        }
    }

    fun saveVin(vehicleId: Int, vin: String) {
        if (busy) return
        // Demo mode: every parts request whose VIN differs from the new one is marked
        // vehicle_changed, and its offers are expired with a null price.
        if (demo) {
            val next = JSONObject(data.toString())
            next.rows("vehicles").first { it.getInt("id") == vehicleId }.put("vin", vin)
            data = next
            partsData?.let { current ->
                val copy = JSONObject(current.toString())
                copy.rows("requests").filter { it.optString("vin") != vin }.forEach { request ->
                    request.put("status", "vehicle_changed")
                    request.rows("offers").forEach {
                        it.put("expired", true).put("price_kopecks", JSONObject.NULL)
                    }
                }
                partsData = copy
                demoParts[vehicleId] = copy
            }
            notice = "Демонстрация: VIN сохранён"
            return
        }
        operation { requestToken ->
            api(
                "customer/vehicles/$vehicleId/vin",
                requestToken,
                "PATCH",
                JSONObject().put("vin", vin),
            )
            // Set again after the PATCH, so the parts list shown belongs to the vehicle whose VIN
            // was changed.
            partsVehicleId = vehicleId
            partsData = api("customer/vehicles/$vehicleId/parts", requestToken)
            data = api("customer", requestToken)
            stamp()
            notice = "VIN сохранён. Прежние подборы деталей отменены. Проверьте точные данные для нового запроса."
        }
    }

    /**
     * key is sent as idempotency_key, so repeating a submit with the same key can be recognised by
     * the server.
     */
    fun requestParts(
        vehicleId: Int,
        description: String,
        key: String,
        article: String = "",
        brand: String = "",
    ) {
        if (busy) return
        if (demo) {
            val next = JSONObject(partsData.toString())
            val requests = next.getJSONArray("requests")
            // Demo id is one above the highest existing id, or 1 when there are none; ids 3 and 7
            // give 8.
            val id = next.rows("requests").maxOfOrNull { it.getInt("id") }?.plus(1) ?: 1
            requests.put(
                JSONObject().put("id", id).put("description", description)
                    .put(
                        "vin",
                        data?.rows("vehicles")
                            ?.firstOrNull { it.getInt("id") == vehicleId }?.optString("vin"),
                    )
                    .put("status", "new")
                    .put("requested_article", article)
                    .put("requested_brand", brand).put("offers", JSONArray()),
            )
            partsData = next
            demoParts[vehicleId] = next
            notice = "Демонстрация: запрос на подбор отправлен"
            return
        }
        operation { requestToken ->
            api(
                "customer/vehicles/$vehicleId/parts",
                requestToken,
                "POST",
                JSONObject().put("description", description)
                    .put("requested_article", article)
                    .put("requested_brand", brand)
                    .put("idempotency_key", key),
            )
            partsVehicleId = vehicleId
            partsData = api("customer/vehicles/$vehicleId/parts", requestToken)
            data = api("customer", requestToken)
            stamp()
            notice = "Запрос отправлен. Мы уточним совместимость и пришлём найденные предложения."
        }
    }

    /**
     * Demo mode only posts a notice. Online, the vehicle id is captured before operation, so the
     * parts reload targets the vehicle shown when the refresh was asked for.
     */
    fun refreshParts(requestId: Int) {
        if (busy) return
        if (demo) {
            notice = "Демонстрация: цены обновлены"
            return
        }
        val vehicleId = partsVehicleId
        operation { requestToken ->
            api("customer/part-requests/$requestId/refresh", requestToken, "POST")
            partsVehicleId = vehicleId
            partsData = api("customer/vehicles/$vehicleId/parts", requestToken)
            if (token == requestToken) data = api("customer", requestToken)
            stamp()
            notice = "Цены обновлены"
        }
    }

    /**
     * chatSequence is bumped first, so a load already in flight fails its own check even if it
     * runs past the cancel.
     */
    private fun clearChat() {
        chatSequence++
        chatJob?.cancel()
        chatSendJob?.cancel()
        chatReadJob?.cancel()
        chatMessages = emptyList()
        chatMore = false
        chatLoading = false
        chatSending = false
        chatError = null
        chatDraft = ""
        chatPendingBody = ""
        chatPendingKey = ""
        chatReadThrough = 0
        chatServiceRead = 0
    }

    /**
     * New rows come first, so for a duplicate id the HashSet keeps the newer copy. Example: rows
     * [5'] merged into [5, 4] gives [5', 4], newest first.
     */
    internal fun mergeChat(rows: List<JSONObject>) {
        val ids = HashSet<Int>()
        chatMessages = (rows + chatMessages)
            .filter { ids.add(it.getInt("id")) }
            .sortedByDescending { it.getInt("id") }
    }

    /**
     * A 401 ends the whole session; any other failure stays inside the chat as chatError.
     */
    internal fun chatFailure(exception: Exception) {
        if (exception is ApiError && exception.status == 401) {
            logout()
            error = "Войдите снова, чтобы открыть чат."
        } else {
            chatError = message(exception)
        }
    }

    /**
     * Skipped while a load or send is running. Demo mode seeds three messages once and marks the
     * service as having read through id 2.
     */
    fun loadChat(older: Boolean = false) {
        if (chatLoading || chatSending) return
        if (demo) {
            if (chatMessages.isEmpty()) {
                val moment = OffsetDateTime.now()
                chatMessages = listOf(
                    JSONObject().put("id", 3).put("sender_kind", "service")
                        .put("body", "Конечно. Напишите удобное время — подберём запись.")
                        .put("created_at", moment.toString()),
                    JSONObject().put("id", 2).put("sender_kind", "customer")
                        .put("body", "Здравствуйте! Можно записаться на диагностику?")
                        .put("created_at", moment.minusMinutes(2).toString()),
                    JSONObject().put("id", 1).put("sender_kind", "service")
                        .put("body", "Добрый день! Здесь можно задать вопрос автосервису без создания заявки.")
                        .put("created_at", moment.minusMinutes(3).toString()),
                )
                chatServiceRead = 2
            }
            return
        }
        val requestToken = token ?: return
        val requestGeneration = generation
        val requestSequence = ++chatSequence
        // Messages are held newest first, so the last one has the smallest id; with ids 120 down
        // to 71 on screen, an older page asks for before_id=71.
        val beforeId = if (older) chatMessages.lastOrNull()?.optInt("id") else null
        chatLoading = true
        chatError = null
        chatJob = viewModelScope.launch {
            try {
                val response = api(
                    "customer/chat/messages?limit=50" + if (beforeId == null) "" else "&before_id=$beforeId",
                    requestToken,
                )
                if (requestGeneration != generation || requestSequence != chatSequence) return@launch
                mergeChat(response.rows("messages"))
                chatServiceRead = response.optInt("service_read_through")
                // maxOf keeps the read position from moving back if the server reports a lower
                // value.
                chatReadThrough = maxOf(chatReadThrough, response.optInt("customer_read_through"))
                // A newest-page load over more than 50 held messages keeps the earlier chatMore
                // value, as loadChatAttempt does, so a poll doesn't bring back "Загрузить ещё".
                if (older || chatMessages.size <= 50) chatMore = response.optBoolean("has_more")
                // The unread count is written into a copy of the payload, so the badge follows the
                // latest chat load.
                data = data?.let { JSONObject(it.toString()).put("chat_unread", response.optInt("unread")) }
            } catch (_: CancellationException) {
            } catch (exception: Exception) {
                if (requestGeneration == generation && requestSequence == chatSequence) {
                    chatFailure(exception)
                }
            } finally {
                if (requestGeneration == generation && requestSequence == chatSequence) chatLoading = false
            }
        }
    }

    /**
     * The trimmed draft must be between 1 and 2000 characters; in demo mode it gets the next id
     * above the highest one shown.
     */
    fun sendChat() {
        val body = chatDraft.trim()
        if (chatSending || body.isEmpty() || body.length > 2000) return
        if (demo) {
            mergeChat(listOf(
                JSONObject().put("id", (chatMessages.maxOfOrNull { it.getInt("id") } ?: 0) + 1)
                    .put("sender_kind", "customer").put("body", body)
                    .put("created_at", OffsetDateTime.now().toString()),
            ))
            chatDraft = ""
            return
        }
        val requestToken = token ?: return
        // A new key is made only when the text changes, so resending the same text after a failure
        // reuses the earlier key.
        if (chatPendingBody != body) {
            chatPendingBody = body
            chatPendingKey = UUID.randomUUID().toString()
        }
        val key = chatPendingKey
        val requestGeneration = generation
        // A running load is cancelled and its sequence invalidated so it cannot overwrite the
        // list, and chatLoading is cleared here because that load's finally no longer matches.
        chatSequence++
        chatJob?.cancel()
        chatLoading = false
        chatSending = true
        chatError = null
        chatSendJob = viewModelScope.launch {
            try {
                val message = api("customer/chat/messages", requestToken, "POST",
                    JSONObject().put("body", body).put("idempotency_key", key))
                // Only the session is checked, so a reply that arrives after a later chat load is
                // still merged.
                if (requestGeneration != generation) return@launch
                mergeChat(listOf(message))
                chatDraft = ""
                chatPendingBody = ""
                chatPendingKey = ""
                data = data?.let { JSONObject(it.toString()).put("chat_unread", 0) }
                syncAlerts()
            } catch (_: CancellationException) {
            } catch (exception: Exception) {
                if (requestGeneration == generation) chatFailure(exception)
            } finally {
                if (requestGeneration == generation) chatSending = false
            }
        }
    }

    /**
     * Non-ApiError failures are ignored and chatReadThrough stays as it was, so a later call with
     * the same id is sent again.
     */
    fun readChat(through: Int) {
        if (through <= chatReadThrough) return
        if (demo) {
            chatReadThrough = through
            // Demo mode edits a copy of data, so the new object replaces the old one.
            data = data?.let { JSONObject(it.toString()).put("chat_unread", 0) }
            return
        }
        val requestToken = token ?: return
        val requestGeneration = generation
        chatReadJob?.cancel()
        chatReadJob = viewModelScope.launch {
            try {
                api("customer/chat/read", requestToken, "POST", JSONObject().put("through_id", through))
                if (requestGeneration == generation) {
                    chatReadThrough = maxOf(chatReadThrough, through)
                    data = data?.let { JSONObject(it.toString()).put("chat_unread", 0) }
                    syncAlerts()
                }
            } catch (_: CancellationException) {
            } catch (error: ApiError) {
                if (requestGeneration == generation) chatFailure(error)
            } catch (_: Exception) {
                // Other failures are ignored.
            }
        }
    }

    internal fun stamp() {
        lastUpdated = LocalTime.now().withNano(0).toString()
    }

    /**
     * ApiError text and require messages, such as the JPEG or PNG check in uploadRentalPhoto, are
     * shown as they are; every other exception becomes the generic no-connection message.
     */
    internal fun message(exception: Exception): String? =
        if (exception is ApiError || exception is IllegalArgumentException) {
            exception.message
        } else "Нет связи. Проверьте интернет и повторите действие."

    @Throws(JSONException::class)
    fun openRequest(id: Int) {
        // detail is cleared first, so the previous request never shows while the new one loads.
        detailId = id
        detail = null
        if (demo) {
            detail = demoDetail(data!!, id)
            return
        }
        operation { requestToken -> detail = api("customer/requests/$id", requestToken) }
    }

    fun closeRequest() {
        detailId = 0
        detail = null
    }

    /**
     * Demo slots come from the demo payload; online they come from the slots array of
     * customer/slots.
     */
    fun loadSlots() {
        if (demo) {
            slots = data!!.rows("slots")
            return
        }
        operation { requestToken -> slots = api("customer/slots", requestToken).rows("slots") }
    }

    fun openShared(id: Int) {
        shared = null
        if (demo) {
            shared = demoShared()
            return
        }
        operation { requestToken -> shared = api("customer/shared-vehicles/$id", requestToken) }
    }

    /**
     * Like send, but in demo mode the change goes through demoFeature on a copy of data, and the
     * open detail is rebuilt from that copy.
     */
    fun feature(
        path: String,
        body: JSONObject = JSONObject(),
        success: String = "Сохранено",
        method: String = "POST",
        done: () -> Unit = {},
    ) {
        if (busy) return
        if (demo) {
            val next = JSONObject(data.toString())
            demoFeature(next, path, body, method)
            data = next
            if (detailId > 0) detail = demoDetail(next, detailId)
            notice = "Демонстрация: $success"
            done()
            return
        }
        operation { requestToken ->
            api(path, requestToken, method, body)
            data = api("customer", requestToken)
            stamp()
            detail = if (detailId > 0) api("customer/requests/$detailId", requestToken) else null
            notice = success
            done()
        }
    }

    fun upload(id: Int, uri: Uri, mime: String, name: String) {
        if (demo) {
            // Demo uploads only record the name and mime through feature; no file is read.
            feature(
                "requests/$id/attachments",
                JSONObject().put("name", name).put("mime", mime),
                "Материал добавлен",
            )
            return
        }
        // The file name is URL-encoded into the query and the bytes are the request body. Only the
        // request detail is reloaded afterwards, not data.
        operation { requestToken ->
            transfer(
                "customer/requests/$id/attachments?name=${Uri.encode(name)}",
                requestToken,
                "POST",
                readContent(uri),
                mime,
            )
            detail = api("customer/requests/$id", requestToken)
            notice = "Материал добавлен"
        }
    }

    suspend fun photoThumbnail(item: JSONObject): Bitmap? {
        val requestToken = token ?: return null
        if (demo) return null
        // A missing size defaults to Long.MAX_VALUE, so items without a size are skipped, as are
        // empty ones and anything above 4 MiB (4L shl 20 = 4194304 bytes).
        val size = item.optLong("size", Long.MAX_VALUE)
        if (size !in 1..(4L shl 20)) return null
        val bytes = transfer("customer/media/${item.getString("id")}", requestToken)
        // Thumbnail building runs on Dispatchers.Default, away from the main thread.
        return withContext(Dispatchers.Default) { makeThumbnail(bytes) }
    }

    fun openMedia(item: JSONObject) {
        if (demo) {
            notice = "Демонстрация: в рабочей версии здесь открывается выбранный материал"
            return
        }
        operation { requestToken ->
            val bytes = transfer("customer/media/${item.getString("id")}", requestToken)
            launchFile(app, bytes, item.getString("mime"), item.optString("name"))
        }
    }

    internal fun syncAlerts() {
        // Alerts are never synced from demo data.
        if (!demo) data?.let { CustomerAlerts.sync(app, it) }
    }

    /**
     * Silent background reload with failures ignored. It checks only generation, so it may replace
     * data while an operation is running.
     */
    fun refreshAttention() {
        if (demo || attentionJob?.isActive == true) return
        val requestToken = token ?: return
        val requestGeneration = generation
        attentionJob = viewModelScope.launch {
            try {
                val freshData = api("customer", requestToken)
                if (requestGeneration != generation) return@launch
                data = freshData
                stamp()
                if (token == requestToken && CustomerSignIn.current(requestToken) != null) {
                    CustomerSignIn.refreshAfterAccount(
                        app,
                        requestToken,
                        freshData,
                    ) { requestGeneration == generation }
                }
                syncAlerts()
            } catch (_: CancellationException) {
            } catch (_: Exception) {
                // Failures are ignored.
            }
        }
    }

    fun enableAlerts() {
        if (demo) {
            notice = "Уведомления доступны после входа"
            return
        }
        // The enabled flag is stored first, so the sync started next sees alerts as on, and its
        // result is also posted as a notice.
        CustomerAlerts.setEnabled(app, true)
        alertsEnabled = true
        syncAlerts()
        startPushSync(announceResult = true)
    }

    fun ensureAlerts() {
        if (demo || !CustomerAlerts.enabled(app)) return
        // When no sync is needed, the status only reflects whether Android currently allows
        // notifications.
        if (!CustomerAlerts.needsSync(app)) {
            alertsStatus = if (CustomerAlerts.systemAllowed(app)) {
                "Уведомления подключены"
            } else "Разрешите показ уведомлений в настройках Android"
            return
        }
        startPushSync(announceResult = false)
    }

    private fun startPushSync(announceResult: Boolean) {
        // Only one registration runs at a time; a second call while it runs is dropped.
        if (pushSyncJob?.isActive == true) return
        val requestToken = token ?: return
        val owner = generation
        pushSyncJob = viewModelScope.launch {
            try {
                val registered = CustomerAlerts.register(app, requestToken)
                // Alerts are checked again after registering, because disableAlerts may have run
                // meanwhile and its status must not be overwritten.
                if (owner != generation || !CustomerAlerts.enabled(app)) return@launch
                alertsStatus = when {
                    !registered -> "Подключение повторится автоматически"
                    !CustomerAlerts.systemAllowed(app) -> "Разрешите показ уведомлений в настройках Android"
                    else -> "Уведомления подключены"
                }
                if (announceResult) notice = alertsStatus
            } catch (exception: CancellationException) {
                // Cancellation is rethrown so the general catch below does not turn it into a
                // connection error.
                throw exception
            } catch (_: Exception) {
                if (owner != generation) return@launch
                alertsStatus = "Нет связи с уведомлениями. Подключение повторится автоматически."
            }
        }
    }

    fun disableAlerts() {
        pushSyncJob?.cancel()
        alertsEnabled = false
        alertsStatus = "Уведомления отключены"
        CustomerAlerts.setEnabled(app, false)
        // The device id is read before CustomerAlerts.clear runs, so the server can still be told
        // which device to unregister.
        val pushId = CustomerAlerts.deviceId(app)
        val requestToken = token
        CustomerAlerts.clear(app)
        if (requestToken != null) viewModelScope.launch {
            CustomerAlerts.unregister(pushId, requestToken)
        }
        notice = "Уведомления отключены на этом устройстве"
    }

    /**
     * Throws CancellationException when the session changed during the call, so callers never get
     * a reply from an old session. A 401 logs out only if that session is still current.
     */
    suspend fun partner(path: String, method: String = "GET", body: JSONObject? = null): JSONObject {
        if (demo) return demoPartnerResponse(path, method)
        val owner = generation
        try {
            val requestToken = token ?: throw ApiError(401, "Войдите в аккаунт")
            val response = api("customer/$path", requestToken, method, body)
            if (owner != generation) throw CancellationException()
            return response
        } catch (exception: ApiError) {
            if (exception.status == 401 && owner == generation) logout()
            throw exception
        }
    }

    /**
     * Only JPEG or PNG, as reported by the content resolver, is accepted. The bytes are read on
     * Dispatchers.IO with a limit of 8 MiB, and the reply is decoded as UTF-8 JSON.
     */
    suspend fun uploadRentalPhoto(id: Int, kind: String, uri: Uri): JSONObject {
        if (demo) throw ApiError(400, "В деморежиме документы не загружаются")
        val owner = generation
        val requestToken = token ?: throw ApiError(401, "Войдите в аккаунт")
        val mime = app.contentResolver.getType(uri).orEmpty()
        require(mime in listOf("image/jpeg", "image/png")) { "Выберите фото в формате JPEG или PNG" }
        val bytes = withContext(Dispatchers.IO) {
            app.contentResolver.openInputStream(uri)?.use { it.readBytesBounded(8 * 1024 * 1024) }
                ?: error("Не удалось открыть фото")
        }
        val response = JSONObject(String(
            transfer("customer/rental/bookings/$id/documents/$kind", requestToken, "POST", bytes, mime),
            Charsets.UTF_8,
        ))
        if (owner != generation) throw CancellationException()
        return response
    }

    val demoMode: Boolean
        get() = demo

    // Named apart from the properties' own JVM setters.
    @JvmName("showError")
    fun setError(value: String?) {
        error = value
    }

    @JvmName("showNotice")
    fun setNotice(value: String?) {
        notice = value
    }

    fun setToast(value: String) = setNotice(value)

    /** Posts fields to path under a fresh idempotency key. */
    suspend fun idem(path: String, fields: Map<String, String>): JSONObject =
        api(path, token ?: throw ApiError(401, "Войдите в аккаунт"), "POST",
            JSONObject(fields).put("idempotency_key", UUID.randomUUID().toString()))

    /** Issues a new backup code after checking the current password. */
    suspend fun generateRecoveryCode(password: String): String =
        api("customer/auth/recovery-code", token ?: throw ApiError(401, "Войдите в аккаунт"), "POST",
            JSONObject().put("password", password)).getString("code")

    /** Sets a new password with a backup code; a refusal throws. */
    suspend fun recoverPassword(phone: String, code: String, password: String) {
        rawApi("customer/auth/recover", null, "POST",
            JSONObject().put("phone", customerPhone(phone)).put("code", code).put("password", password))
    }

    /**
     * Demo mode returns an empty items list. Otherwise the method is POST when a body is given and
     * GET when it is not.
     */
    suspend fun geo(path: String, body: JSONObject? = null): JSONObject =
        if (demo) JSONObject().put("items", JSONArray()) else api(path, token, if (body == null) "GET" else "POST", body)

}

/*
 * Sends customer requests to the server's /api/v1 endpoints and parses the replies. JSON calls go
 * from api through CustomerSignIn.authorized into rawApi, and binary calls go through transfer the
 * same way, so both send the token the wrapper passes to the lambda as a Bearer header. Any status
 * outside 200..299 becomes an ApiError with a Russian message for the user. Binary replies are
 * capped by readBytesBounded. demoData builds a sample customer profile whose dates are relative
 * to today.
 */
/** The API host; the lorromex.server system property points it elsewhere, such as a stand-in on this machine. */
val SERVER: String = System.getProperty("lorromex.server", "https://autoservice.example")
var customerApiOverride: (suspend (String, String?, String, JSONObject?) -> JSONObject)? = null

fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
/**
 * Returns an empty list when the key is missing or holds no array, so callers can loop without
 * null checks; an element that is not an object still throws.
 */
fun JSONObject.rows(key: String): List<JSONObject> = optJSONArray(key)?.objects().orEmpty()
suspend fun api(path: String, token: String?, method: String = "GET", body: JSONObject? = null): JSONObject =
    CustomerSignIn.authorized(token) { active -> rawApi(path, active, method, body) }
suspend fun rawApi(path: String, token: String?, method: String = "GET", body: JSONObject? = null): JSONObject =
    withContext(Dispatchers.IO) {
        // When an override is set, it answers in place of the server.
        customerApiOverride?.let { return@withContext it(path, token, method, body) }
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

/** Scales a picture down to at most 320 px on its longer side, or null if it isn't one. */
fun makeThumbnail(bytes: ByteArray): Bitmap? {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
    var sample = 1
    while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= 320) sample *= 2
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
}

/** Writes the file under the cache's customer_files folder and opens it in a viewer app. */
fun launchFile(context: Context, bytes: ByteArray, mime: String, name: String) {
    val folder = File(context.cacheDir, "customer_files").apply { mkdirs() }
    val file = File(folder, name.substringAfterLast('/').ifBlank { "file" }).apply { writeBytes(bytes) }
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
    context.startActivity(
        Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK),
    )
}
