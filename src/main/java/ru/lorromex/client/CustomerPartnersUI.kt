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
import android.content.Context
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import ru.lorromex.ui.premiumParallax
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.outlined.DirectionsCar
import androidx.compose.material3.Checkbox
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import android.net.Uri
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.navigation.NavController
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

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

/*
 * Renders the car wash screen as a single composable that loads a partner catalog and the
 * customer's bookings, then lets the user pick a partner, car, service, time and comment before
 * sending a booking. Every load goes through washPageRefresh, which receives the catalog and
 * bookings holders together with the partner and service selections. Button actions are run
 * through washPageAction with the shared scope, busy flag and error holder. Form state is
 * saveable, while busy, error and notice are kept only for the current composition.
 */
// Car wash screen: partner choice, car and service selection, booking request and the customer's bookings.
@Composable
fun WashPage(vm: CustomerState, cars: List<JSONObject>, initialCarId: Int, onAddCar: () -> Unit, onChat: (Int) -> Unit, back: () -> Unit) {
    // The polling loop reads this lifecycle so that refreshes are skipped while the screen is not
    // started.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val catalog = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val bookings = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // The initial value comes from the "partner-choice" preferences under key "wash", defaulting
    // to 0 when nothing is stored; rememberSaveable restores the saved value instead of rereading
    // preferences after recreation.
    val selected = rememberSaveable { mutableIntStateOf(context.getSharedPreferences("partner-choice", Context.MODE_PRIVATE).getInt("wash", 0)) }
    val selectedCar = rememberSaveable { mutableIntStateOf(initialCarId) }
    // 0 means no service is chosen, and the booking button stays disabled until an id above 0 is
    // selected.
    val selectedService = rememberSaveable { mutableIntStateOf(0) }
    val desiredTime = rememberSaveable { mutableStateOf(nextDay()) }
    // These use remember, not rememberSaveable, so busy, error and notice start blank again after
    // the activity is recreated.
    val comment = rememberSaveable { mutableStateOf("") }; val busy = remember { mutableStateOf(false) }; val error = remember { mutableStateOf("") }; val notice = remember { mutableStateOf("") }
    // Request key, renewed whenever the booking form is edited
    val requestKey = rememberSaveable { mutableStateOf(java.util.UUID.randomUUID().toString()) }
    // Runs on first composition and again whenever vm.demo changes. Cancellation is rethrown so
    // leaving the screen stops the load, and any other failure shows its message, or an empty
    // string if it has none.
    LaunchedEffect(vm.demo){ try{ washPageRefresh(vm,catalog,bookings,selected,selectedService)}catch(e:CancellationException){throw e}catch(e:Exception){error.value=e.message.orEmpty()}}
    // Poll every 5 s while the screen is at least started; poll errors are ignored
    LaunchedEffect(Unit) { while (true) { delay(5_000); if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) { try { washPageRefresh(vm,catalog,bookings,selected,selectedService) } catch (e:CancellationException){throw e} catch (e:Exception){}} }}
    CustomerGlassTextButton(back){Text("Назад")}; PageTitle("Автомойка","Уход за автомобилем рядом с вами")
    if(error.value.isNotEmpty()) Text(error.value,color=crimson); if(notice.value.isNotEmpty()) Text(notice.value,color=green)
    // With an empty catalog, the loading text is shown alongside a manual refresh through the same
    // action path as the buttons.
    if(catalog.value.isEmpty()){Text("Загружаем список доступных автомоек…",color=muted);CustomerGlassOutlinedButton(onClick={washPageAction(scope,busy,error){washPageRefresh(vm,catalog,bookings,selected,selectedService)}}){Text("Обновить список")}}
    // The partner chips appear only when there is more than one partner to choose from.
    if(catalog.value.size>1)Row(Modifier.horizontalScroll(rememberScrollState()),horizontalArrangement=Arrangement.spacedBy(8.dp),verticalAlignment=Alignment.Top){catalog.value.forEach{FilterChip(selected=selected.intValue==it.optInt("id"),onClick={selectWash(it,context,selected,selectedService,requestKey)},label={Text(it.optString("name"))},Modifier.premiumParallax())}}
    // place is null when the selected id matches no catalog entry, for example the stored default
    // of 0, and then the whole booking form below is hidden.
    val place=catalog.value.firstOrNull{it.optInt("id")==selected.intValue}
    // photoIndex is keyed on the selected partner, so it resets to 0 on a switch; the modulo wraps
    // it, e.g. with 3 photos an index of 4 shows photo 1.
    if(place!=null){AppCard{SectionTitle(place.optString("name"));Text(place.optString("address"),color=muted);val photos=place.optJSONArray("photos");val photoIndex=remember(selected.intValue){mutableIntStateOf(0)};if(photos!=null&&photos.length()>0){PartnerPhoto(photos.optString(photoIndex.intValue%photos.length()),"Фотографии "+place.optString("name"));if(photos.length()>1)CustomerGlassTextButton(onClick={photoIndex.intValue++}){Text("Следующее фото")}};if(place.optString("description").isNotBlank())Text(place.optString("description"));CustomerGlassOutlinedButton(onClick={onChat(selected.intValue)}){Text("Чат с автомойкой")}}
        SectionTitle("Ваш автомобиль"); if(cars.isEmpty())CustomerGlassOutlinedButton(onClick=onAddCar){Text("Добавить автомобиль")}
        Row(Modifier.horizontalScroll(rememberScrollState()),horizontalArrangement=Arrangement.spacedBy(8.dp),verticalAlignment=Alignment.Top){cars.forEach{FilterChip(selectedCar.intValue==it.optInt("id"),{selectedCar.intValue=it.optInt("id");requestKey.value=java.util.UUID.randomUUID().toString()},{Text(it.optString("name"))})}}
        // A service with a null price_from_kopecks is labelled as priced after agreement, and the
        // chosen service gets a check mark.
        SectionTitle("Что нужно сделать"); place.rows("services").forEach{s-> val sel=s.optInt("id")==selectedService.value; CustomerGlassOutlinedButton({selectedService.intValue=s.optInt("id");requestKey.value=java.util.UUID.randomUUID().toString()},Modifier.fillMaxWidth()){Text("${if(sel)"✓ " else ""}${s.optString("name")}${if(!s.isNull("price_from_kopecks"))" · от ${money(s.optLong("price_from_kopecks"))}" else " · цена после согласования"}")}}
        PartnerDate("Желаемое время",desiredTime.value){desiredTime.value=it;requestKey.value=java.util.UUID.randomUUID().toString()}
        // Input is cut to 1000 characters, and every edit renews the request key like the other
        // form fields.
        OutlinedTextField(comment.value,{comment.value=it.take(1000);requestKey.value=java.util.UUID.randomUUID().toString()},label={Text("Комментарий")},modifier=Modifier.fillMaxWidth())
        Text("Время указано по Томску. Мойка подтвердит запись и стоимость. До подтверждения выбранное время не забронировано.",color=muted)
        // Enabled only when idle, a service is chosen and selectedCar matches one of the given
        // cars. The key is renewed only after a successful send, so a retry after a failure sends
        // the same key.
        CustomerGlassButton({washPageAction(scope,busy,error){washPageBookingSend(vm,selected,selectedCar,selectedService,desiredTime,comment,requestKey,notice,catalog,bookings)}},Modifier.fillMaxWidth(),!busy.value&&selectedService.value>0&&cars.any{it.optInt("id")==selectedCar.intValue}){Text(if(busy.value)"Отправляем…" else "Записаться")}
    }
    SectionTitle("Мои записи на мойку"); if(bookings.value.isEmpty())Text("Здесь появятся ваши записи и подтверждения автомойки.",color=muted)
    // The chat button uses the booking's own partner_id, not the current selection. Cancel appears
    // only for "requested" or "confirmed" bookings, and a null price_kopecks is shown as a price
    // still being agreed.
    bookings.value.forEach{AppCard{SectionTitle(it.optString("service"));Text(it.optString("partner"));Text("${time(it.optString("starts_at"))} · ${partnerStatus(it.optString("status"))}",color=green);Text(it.optString("address"),color=muted);Text(if (it.isNull("price_kopecks")) "Стоимость согласуется" else money(it.optLong("price_kopecks")));CustomerGlassTextButton(onClick={onChat(it.optInt("partner_id"))}){Text("Чат с автомойкой")};if(it.optString("status") in listOf("requested","confirmed"))CustomerGlassTextButton({washPageAction(scope,busy,error){washPageCancelBooking(vm,it,selected,selectedService,catalog,bookings)}},enabled=!busy.value){Text("Отменить")}}}
}


/*
 * Holds the state helpers and actions for the customer's wash page. Each action runs on the given
 * scope through washPageAction, which sets the busy flag and turns failures into error text.
 * washPageRefresh reloads both lists and then repairs the selection. selectWash starts a new
 * choice and stores it in preferences.
 */
private fun washesOf(state: MutableState<List<JSONObject>>): List<JSONObject> = state.value
private fun bookingsOf(state: MutableState<List<JSONObject>>): List<JSONObject> = state.value

/**
 * These extensions only read or write the held value; they add names, not logic.
 */
fun MutableIntState.washId(): Int = intValue
fun MutableIntState.bookingId(): Int = intValue
fun MutableIntState.serviceId(): Int = intValue

fun MutableState<String>.date(): String = value
fun MutableState<String>.time(): String = value

fun MutableState<Boolean>.isBusy(): Boolean = value
private fun MutableState<Boolean>.setBusy(v: Boolean) { value = v }

private fun MutableState<String>.error(): String = value
private fun MutableState<String>.notice(): String = value

fun MutableState<String>.sessionId(): String = value

// Reloads washes and bookings, then keeps the selected wash and service pointing at existing entries.
suspend fun washPageRefresh(
    customer: CustomerState,
    washes: MutableState<List<JSONObject>>,
    bookings: MutableState<List<JSONObject>>,
    washId: MutableIntState,
    serviceId: MutableIntState
) {
    setWashes(washes, customer.partner("washes").rows("items"))
    setBookings(bookings, customer.partner("wash/bookings").rows("items"))
    val list = washesOf(washes)
    // If the stored id is not in the fresh list (for example 0 on first load), fall back to the
    // wash with slug prime-era, then to the first wash, then to 0 for an empty list.
    if (list.none { it.optInt("id") == washId.washId() }) {
        val preferred = list.firstOrNull { it.optString("slug") == "prime-era" } ?: list.firstOrNull()
        setWashId(washId, preferred?.optInt("id") ?: 0)
    }
    // Read again after the possible change above, so the service check uses the wash selected now.
    val selected = washesOf(washes).firstOrNull { it.optInt("id") == washId.washId() }
    // True only when a wash is selected and its services contain the service id; a null wash or
    // null services give false, which clears the service.
    val stillValid = selected?.rows("services")?.any { it.optInt("id") == serviceId.serviceId() } == true
    if (!stillValid) setServiceId(serviceId, 0)
}

// Runs the block while marking the page busy; failures other than cancellation are shown as the error text.
private fun washPageAction(
    scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String>,
    block: suspend () -> Unit
) {
    scope.launch {
        busy.setBusy(true)
        setErrorText(error, "")
        // Cancellation is rethrown so the coroutine stops normally; other exceptions show their
        // message, or the fallback text when the message is null, and finally always clears busy.
        try { block() } catch (t: CancellationException) { throw t } catch (t: Exception) {
            setErrorText(error, t.message ?: "Не удалось выполнить действие")
        } finally { busy.setBusy(false) }
    }
}

internal fun reloadWashPage(
    customer: CustomerState, washes: MutableState<List<JSONObject>>, bookings: MutableState<List<JSONObject>>,
    washId: MutableIntState, serviceId: MutableIntState, scope: CoroutineScope,
    busy: MutableState<Boolean>, error: MutableState<String>
) {
    washPageAction(scope, busy, error) { washPageRefresh(customer, washes, bookings, washId, serviceId) }
}

// The booking button's action: washPageBookingSend run through washPageAction.
internal fun onPartnerSaveClick(
    customer: CustomerState, washId: MutableIntState, vehicleId: MutableIntState, serviceId: MutableIntState,
    desired: MutableState<String>, note: MutableState<String>, requestKey: MutableState<String>, notice: MutableState<String>,
    washes: MutableState<List<JSONObject>>, bookings: MutableState<List<JSONObject>>, scope: CoroutineScope,
    busy: MutableState<Boolean>, error: MutableState<String>
) {
    washPageAction(scope, busy, error) { washPageBookingSend(customer, washId, vehicleId, serviceId, desired, note, requestKey, notice, washes, bookings) }
}

private fun selectWash(
    wash: JSONObject, context: Context, washId: MutableIntState,
    serviceId: MutableIntState, requestKey: MutableState<String>
) {
    setWashId(washId, wash.optInt("id"))
    // Choosing a wash drops the old service choice and issues a fresh random request key.
    setServiceId(serviceId, 0)
    setRequestKey(requestKey, UUID.randomUUID().toString())
    // The saved id is read back from washId after it is set, so the stored value matches the
    // state; apply writes asynchronously.
    context.getSharedPreferences("partner-choice", Context.MODE_PRIVATE)
        .edit().putInt("wash", washId.washId()).apply()
}


/*
 * A Compose screen for the car-rental flow. The user picks a car and dates, sends a request,
 * uploads document photos, accepts an offer or cancels. RentalPage keeps the catalog and bookings
 * as state loaded through vm.partner. Every button goes through action, which marks the screen
 * busy, shows any failure and usually ends with refresh, so the view follows the server's data.
 * The selected booking id switches between one booking's card and the catalog with the booking
 * list, and a background loop re-reads bookings every five seconds.
 */
/**
 * selectedId opens a booking's card at once, and 0 shows the catalog. back is only called by the
 * top button.
 */
@Composable
fun RentalPage(vm: CustomerState, selectedId: Int = 0, back: () -> Unit) {
    // catalog and bookings use remember, not rememberSaveable, so after recreation they start
    // empty until the first LaunchedEffect reloads them.
    val catalogState = remember { mutableStateOf(JSONObject()) }; var catalog by catalogState
    val bookingsState = remember { mutableStateOf(emptyList<JSONObject>()) }; var bookings by bookingsState
    // 0 means no car is chosen, and the date and consent section stays hidden until a car with a
    // positive id is tapped.
    val selectedCarState = rememberSaveable { mutableIntStateOf(0) }; var selectedCar by selectedCarState
    val selectedState = rememberSaveable { mutableIntStateOf(selectedId) }; var selected by selectedState
    val startState = rememberSaveable { mutableStateOf(nextDay()) }; var start by startState
    // If nextDay() yields T, end defaults to T plus one day. Both are kept as ISO local date-time
    // strings.
    val endState = rememberSaveable { mutableStateOf(LocalDateTime.parse(nextDay()).plusDays(1).toString()) }; var end by endState
    var agree by rememberSaveable { mutableStateOf(false) }
    // The key is replaced whenever the car or either date changes, so repeated taps with the same
    // choice pass the same key until a request goes through.
    val keyState = rememberSaveable { mutableStateOf(UUID.randomUUID().toString()) }; var key by keyState
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    val messageState = remember { mutableStateOf("") }; var message by messageState
    // This is saved because the picker result arrives after another activity; the callback reads
    // it to know which document slot was chosen.
    val photoKindState = rememberSaveable { mutableStateOf("passport") }; var photoKind by photoKindState
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val scope = rememberCoroutineScope()
    // The catalog is read first, so if that call throws, bookings keep their old value.
    suspend fun refresh() {
        catalog = vm.partner("rental/cars")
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
                rentalPageUploadPhoto(vm, it, selectedState, photoKindState, catalogState, bookingsState, messageState)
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
    if (error.isNotEmpty()) Text(error, color = crimson)
    if (message.isNotEmpty()) Text(message, color = green)
    // If the selected id is not in bookings, for example before the first load, the catalog view
    // is shown instead of a card.
    val current = bookings.firstOrNull { it.optInt("id") == selected }
    if (current != null) { val status = current.optString("status"); AppCard {
        val car = current.optJSONObject("car"); SectionTitle(car?.optString("name").orEmpty())
        Text(partnerStatus(status), color = green); Text("${time(current.optString("starts_at"))} — ${time(current.optString("ends_at"))}")
        // Photos can only be added while the booking is draft or requested.
        if (status in listOf("draft", "requested")) {
            Text("Фото доступны сотрудникам аренды. Выберите JPEG или PNG до 8 МБ. Паспорт — разворот с фотографией, удостоверение — лицевая сторона.", color = muted)
            listOf("passport" to "Паспорт", "licence" to "Водительское удостоверение", "licence_back" to "Удостоверение: оборот, необязательно").forEach { (kind, title) ->
                val uploaded = current.rows("documents").any { it.optString("kind") == kind }
                CustomerGlassOutlinedButton({ photoKind = kind; picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }, Modifier.fillMaxWidth(), enabled = !busy) { Text(if (uploaded) "$title ✓" else title) }
            }
            // Only passport and licence are required; licence_back never blocks submission. Submit
            // appears only in draft.
            val ready = listOf("passport", "licence").all { kind -> current.rows("documents").any { it.optString("kind") == kind } }
            if (status == "draft") CustomerGlassButton({ action { RentalResubmitter(vm, current, selectedState, catalogState, bookingsState, messageState)() } }, enabled = !busy && ready) { Text("Отправить заявку") }
        }
        if (status == "offered") {
            // Price is shown from quote_kopecks through money, along with the terms and the expiry
            // time.
            SectionTitle("Предложение проката"); Text("Полная стоимость: ${money(current.optLong("quote_kopecks"))}", fontWeight = FontWeight.Bold); Text(current.optString("terms")); Text("Предложение действует до ${time(current.optString("quote_expires_at"))}", color = muted)
            CustomerGlassButton({ action { rentalPageAcceptBooking(vm, current, selectedState, catalogState, bookingsState, messageState) } }, enabled = !busy) { Text("Принять условия") }
        }
        if (status in listOf("confirmed", "in_use", "done")) { Text("Согласованная стоимость: ${money(current.optLong("quote_kopecks"))}"); Text(current.optString("terms")); Text(current.optString("address"), color = muted) }
        // Cancelling is offered up to and including confirmed, but not once the booking is in_use
        // or done.
        if (status in listOf("draft", "requested", "offered", "confirmed")) CustomerGlassTextButton({ action { rentalPageCancelBooking(vm, selectedState, catalogState, bookingsState, messageState) } }, enabled = !busy) { Text("Отменить заявку") }
        // Any kind other than passport is labelled "удостоверение", so licence and licence_back
        // buttons read the same.
        if (status in listOf("draft", "requested", "cancelled", "done")) { current.rows("documents").forEach { document -> CustomerGlassTextButton({ action { rentalPageDeleteDocument(vm, document, catalogState, bookingsState) } }, enabled = !busy) { Text("Удалить фото: ${if (document.optString("kind") == "passport") "паспорт" else "удостоверение"}") } } }
    }
    // Setting selected to 0 returns to the catalog and list.
    CustomerGlassTextButton({ selected = 0 }) { Text("К автомобилям") } } else {
        // This fixed path is used when the catalog has no hero field.
        PartnerPhoto(catalog.optString("hero", "/api/v1/partner-photos/rental-fleet.png"), "Автопарк")
        Text("От 3 500 ₽ в сутки. Наличие, полная стоимость, залог и условия согласуются до бронирования.", color = muted)
        // Tapping a car resets consent and the key, so a new choice needs fresh agreement.
        catalog.rows("items").forEach { car ->
            ActionCard(car.optString("name"), "${car.optString("color")} · от ${money(car.optLong("price_from_kopecks"))} / сутки${if (selectedCar == car.optInt("id")) " · выбрано" else ""}", Icons.Outlined.DirectionsCar) { selectedCar = car.optInt("id"); agree = false; key = UUID.randomUUID().toString() }
        }
        if (selectedCar > 0) {
            PartnerDate("Получение", start) { start = it; key = UUID.randomUUID().toString() }
            PartnerDate("Возврат", end) { end = it; key = UUID.randomUUID().toString() }
            Text(catalog.optString("consent_text"), color = muted)
            // The Checkbox has no handler of its own; the whole row is toggleable, so tapping the
            // text also flips agree.
            Row(Modifier.toggleable(agree, role = Role.Checkbox) { agree = it }, verticalAlignment = Alignment.Top) { Checkbox(agree, null); Text("Согласен на обработку документов для заявки на аренду", Modifier.padding(top = 12.dp)) }
            // selectedCar and the dates stay set after submitting; the new booking's card opens, so
            // its documents can be added.
            CustomerGlassButton({ action { RentalBookingSubmitter(vm, endState, startState, selectedCarState, catalogState, keyState, selectedState, bookingsState)() } }, enabled = agree && !busy) { Text(if (busy) "Отправляем…" else "Отправить заявку на аренду") }
        }
        SectionTitle("Мои заявки на аренду")
        if (bookings.isEmpty()) Text("Ваши заявки и согласованные условия появятся здесь.", color = muted)
        // Tapping a booking sets selected, which swaps the page to that booking's card.
        bookings.forEach { ActionCard(it.optJSONObject("car")?.optString("name").orEmpty(), partnerStatus(it.optString("status")) + " · " + time(it.optString("starts_at")), Icons.Outlined.CarRental) { selected = it.optInt("id") } }
        // A manual refresh reloads both the catalog and bookings and shows any failure.
        CustomerGlassOutlinedButton({ action { refresh() } }, enabled = !busy) { Text("Обновить") }
    }
}

// RentalPage's refresh for the rental helpers, which hold the screen's state holders.
internal suspend fun refreshRentalPage(vm: CustomerState, catalog: MutableState<JSONObject>, bookings: MutableState<List<JSONObject>>) {
    catalog.value = vm.partner("rental/cars")
    bookings.value = vm.partner("rental/bookings").rows("items")
}

// The rental request: RentalBookingSubmitter run through washPageAction.
internal fun onPartnerBookingClick(
    vm: CustomerState, ends: MutableState<String>, starts: MutableState<String>, selectedCar: MutableIntState,
    catalog: MutableState<JSONObject>, requestKey: MutableState<String>, current: MutableIntState,
    bookings: MutableState<List<JSONObject>>, scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String>
) {
    washPageAction(scope, busy, error) { RentalBookingSubmitter(vm, ends, starts, selectedCar, catalog, requestKey, current, bookings)() }
}

// The document picker's result: a picked photo goes to rentalPageUploadPhoto, a cancelled pick (null) does nothing.
internal fun onPartnerUriPicked(
    vm: CustomerState, current: MutableIntState, photoKind: MutableState<String>, catalog: MutableState<JSONObject>,
    bookings: MutableState<List<JSONObject>>, message: MutableState<String>, scope: CoroutineScope,
    busy: MutableState<Boolean>, error: MutableState<String>, uri: Uri?
) {
    if (uri != null) washPageAction(scope, busy, error) { rentalPageUploadPhoto(vm, uri, current, photoKind, catalog, bookings, message) }
}


/*
 * Renders the customer's own-fleet rental screen, with a booking summary card and a car-search
 * card that takes photos. Remembered state holds the car and booking JSON, a photo counter and the
 * busy and error flags. refresh fills the car and booking values from two partner endpoints.
 * Button clicks and the image picker run their work through action, which uses the passed scope
 * and shows failures in the Notice at the top. The first load runs in a LaunchedEffect instead and
 * drops its errors.
 */
@Composable
private fun RentalPage(nav: NavController, state: CustomerState, scope: CoroutineScope) {
    val car = remember { mutableStateOf(JSONObject()) }
    val bookings = remember { mutableStateOf(emptyList<JSONObject>()) }
    val selectedBookingId = remember { mutableIntStateOf(0) }
    val tripPhotos = remember { mutableIntStateOf(0) }
    val startMiles = remember { mutableStateOf("") }
    val endMiles = remember { mutableStateOf("") }
    val fuelTank = remember { mutableStateOf("8") }
    val offenceType = remember { mutableStateOf("parking") }
    val offenceComment = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // The two requests run in order, so if the first one throws, bookings keep their previous
    // list. Bookings take whatever rows returns for the "items" key.
    suspend fun refresh() {
        car.value = state.partner("rental/cars")
        bookings.value = state.partner("rental/bookings").rows("items")
    }
    // Runs the block on the page scope, keeping the busy flag and the error text up to date.
    fun action(block: suspend () -> Unit) {
        scope.launch {
            busy.value = true
            error.value = ""
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error.value = e.message ?: "Не удалось выполнить действие"
            } finally {
                busy.value = false
            }
        }
    }

    suspend fun pickerBlock(
        uri: Uri
    ) {
        // The counter goes up before refresh, so it rises even when the following refresh fails.
        tripPhotos.intValue += 1
        refresh()
    }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            action {
                pickerBlock(uri)
            }
        }
    }
    suspend fun reloadBlock() {
        refresh()
        // This runs after refresh so the id comes from the fresh list. An empty list, or a first
        // row without an id, gives 0.
        selectedBookingId.intValue = bookings.value.firstOrNull()?.optInt("id") ?: 0
    }
    // The effect is keyed on Unit, so it loads once when the page enters composition. Its failures
    // are swallowed, which leaves the empty initial values and no Notice text.
    LaunchedEffect(Unit) {
        try {
            refresh()
        } catch (_: Exception) {
        }
    }
    CustomerScreen("Собственный автопарк", null, true, { nav.popBackStack() }) {
        Notice(error.value)
        CustomerCard("Осмотры и договоры") {
            Text("Заявок: ${bookings.value.size}", style = MaterialTheme.typography.bodySmall)
            // Only the first row's status is shown. With no bookings, the row is left out.
            bookings.value.firstOrNull()?.let { booking ->
                DefinitionRow("Последняя заявка", booking.optString("status"))
            }
            OutlinedButton(onClick = { action { reloadBlock() } }, modifier = Modifier.fillMaxWidth()) {
                Text("Обновить")
            }
            OutlinedButton(onClick = { nav.navigate("rental-bookings") }, modifier = Modifier.fillMaxWidth()) {
                Text("Открыть заявки, договоры и предоплату")
            }
        }
        CustomerCard("Поиск автомобиля") {
            OutlinedButton(
                onClick = { picker.launch("image/*") },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Фото автомобиля для поиска") }
            Text(
                "Загружено фотографий для поиска: ${tripPhotos.intValue}",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}


/*
 * Shows a customer's chats with car washes. With partnerId 0 it lists the threads and passes a
 * chosen partner id to onChoose; otherwise it shows that partner's messages with a box for sending
 * one. Data comes from washChatRefresh and washChatSend on the IO dispatcher, both from
 * a polling loop and after each send. The draft and its request id are saved per partner.
 */
@Composable
fun WashChatPage(vm: CustomerState, partnerId: Int = 0, onChoose: (Int) -> Unit, back: () -> Unit) {
    val life = LocalLifecycleOwner.current.lifecycle
    val scope = rememberCoroutineScope()
    val threads = remember { mutableStateOf(emptyList<JSONObject>()) }
    val messages = remember { mutableStateOf(emptyList<JSONObject>()) }
    val draft = rememberSaveable(partnerId) { mutableStateOf("") }
    // A new id is made on every edit, so resending unchanged text after a failure reuses the same
    // id.
    val requestId = rememberSaveable(partnerId) { mutableStateOf(UUID.randomUUID().toString()) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    // Threads are always reloaded, since they supply the header name and unread counts; messages
    // load only when a partner is chosen.
    suspend fun refresh() { withContext(Dispatchers.IO) { washChatRefresh(vm, partnerId, threads, messages) } }
    // The busy flag blocks a second send until the first finishes, because finally always clears
    // it. Refresh runs only after a send that did not throw. A failure with no message sets error
    // to an empty string, so nothing is shown.
    fun sendDraft() { val text = draft.value.trim(); if (busy.value || text.isEmpty()) return; busy.value = true; scope.launch { try { withContext(Dispatchers.IO) { washChatSend(vm, partnerId, busy, error, draft, requestId, threads, messages) } } catch (e: Exception) { error.value = e.message ?: "" } finally { busy.value = false } } }
    // Poll the chat every 5 seconds while the screen is at least started
    LaunchedEffect(partnerId) { while (true) { if (life.currentState.isAtLeast(Lifecycle.State.STARTED)) { try { refresh() } catch (e: CancellationException) { throw e } catch (e: Exception) { error.value = e.message ?: "" } }; delay(5_000) } }
    CustomerGlassTextButton(back) { Text("Карта") }
    // Until threads load, or if the partner has no thread, the generic subtitle is shown.
    val partner = threads.value.firstOrNull { it.optInt("partner_id") == partnerId }
    PageTitle("Чат с автомойкой", partner?.optString("name") ?: "Сообщения и вопросы по записи")
    if (error.value.isNotEmpty()) Text(error.value, color = crimson)
    if (partnerId == 0) {
        if (threads.value.isEmpty()) Text("Откройте автомойку и нажмите «Написать автомойке».", color = muted)
        threads.value.forEach { thread -> ActionCard(thread.optString("name"), if (thread.optInt("unread") > 0) "Новых сообщений: ${thread.optInt("unread")}" else "Открыть переписку", Icons.Outlined.ChatBubbleOutline) { onChoose(thread.optInt("partner_id")) } }
    } else {
        messages.value.forEach { message -> AppCard { Text(if (message.optString("sender") == "customer") "Вы" else "Автомойка", color = muted); Text(message.optString("body")); Text(time(message.optString("created_at")), color = muted) } }
        // Input is cut to 2000 characters.
        OutlinedTextField(draft.value, { draft.value = it.take(2000); requestId.value = UUID.randomUUID().toString() }, Modifier.fillMaxWidth(), label = { Text("Сообщение автомойке") })
        // This check only disables the button; sendDraft still trims the text and checks busy
        // itself.
        CustomerGlassButton(onClick = { sendDraft() }, enabled = draft.value.isNotBlank() && !busy.value) { Text(if (busy.value) "Отправляем…" else "Отправить") }
    }
}


/*
 * Adapters that read or write Compose state holders for the wash, wash chat and rental screens,
 * plus a suspend refresh for chat data and public entry points that pass their arguments straight
 * on to other functions. Chat data goes from CustomerState.partner responses through rows(...,
 * "items") into list states via the setter helpers. The launcher helper runs washChatSend
 * inside a caller-supplied coroutine scope. The state holders are shared objects, so whichever
 * helper writes last sets the value the screen sees.
 */
/**
 * Each getter returns the holder's current value without copying it, so callers get the same list
 * or string the state holds.
 */
private fun washChatThreads(threads: MutableState<List<JSONObject>>) = threads.value

private fun washChatMessages(messages: MutableState<List<JSONObject>>) = messages.value

internal fun washChatDraft(draft: MutableState<String>) = draft.value

internal fun washChatMessageKey(key: MutableState<String>) = key.value

private fun washChatBusy(busy: MutableState<Boolean>) = busy.value

/**
 * Overwrites the flag with the passed Boolean, so the same helper serves both setting and clearing
 * it.
 */
internal fun setWashChatBusy(busy: MutableState<Boolean>, it: Boolean) { busy.value = it }

private fun washChatError(error: MutableState<String>) = error.value

// Loads the chat list and, when a partner is selected, its messages; outside demo mode the messages are marked read.
internal suspend fun washChatRefresh(
    customer: CustomerState,
    partnerId: Int,
    chats: MutableState<List<JSONObject>>,
    messages: MutableState<List<JSONObject>>
) {
    // The chat list is fetched and stored before the partner check, so it refreshes even when no
    // conversation is open.
    val chatResponse = customer.partner("wash/chats")
    setWashChatThreads(chats, chatResponse.rows("items"))
    // A partnerId of zero or less means no partner is chosen; messages then keep their previous
    // value and no read mark is sent.
    if (partnerId <= 0) return
    // The partner id goes into the path, so partnerId 12 requests "washes/12/chat".
    val messagesResponse = customer.partner("washes/$partnerId/chat")
    setWashChatMessages(messages, messagesResponse.rows("items"))
    // The read mark uses last_id from the same messages response, so it never covers rows that
    // were not loaded. With partnerId 12 and last_id 40 it posts {"last_id":40} to
    // "washes/12/chat/read". If the key is absent, optInt sends 0.
    if (!customer.demo) customer.partner("washes/$partnerId/chat/read", "POST", JSONObject().put("last_id", messagesResponse.optInt("last_id")))
}

/**
 * A chat row without partner_id passes 0 to open, because optInt falls back to 0.
 */
private fun openWashChat(open: (Int) -> Unit, chat: JSONObject) = open(chat.optInt("partner_id"))

/**
 * Returns at once without waiting for the update; the work lives and is cancelled with the given
 * scope.
 */
private fun launchWashChatSend(
    scope: CoroutineScope,
    customer: CustomerState,
    partnerId: Int,
    chats: MutableState<List<JSONObject>>,
    messages: MutableState<List<JSONObject>>,
    busy: MutableState<Boolean>,
    draft: MutableState<String>,
    key: MutableState<String>,
    error: MutableState<String>
) {
    // The returned Job is discarded, so only cancelling the scope can stop this update.
    scope.launch {
        washChatSend(customer, partnerId, busy, error, draft, key, chats, messages)
    }
}

/**
 * Setters replace the whole list rather than merging into it, so a caller must pass the complete
 * new list.
 */
private fun setWashes(washes: MutableState<List<JSONObject>>, it: List<JSONObject>) { washes.value = it }

private fun setBookings(bookings: MutableState<List<JSONObject>>, it: List<JSONObject>) { bookings.value = it }

/**
 * MutableIntState.intValue stores a primitive Int, so the wash and service id updates avoid boxing.
 */
private fun setWashId(washId: MutableIntState, it: Int) { washId.intValue = it }

private fun setVehicleId(vehicleId: MutableIntState, it: Int) { vehicleId.intValue = it }

private fun setServiceId(serviceId: MutableIntState, it: Int) { serviceId.intValue = it }

private fun setDesiredTime(desiredTime: MutableState<String>, it: String) { desiredTime.value = it }

private fun setComment(comment: MutableState<String>, it: String) { comment.value = it }

private fun setErrorText(error: MutableState<String>, it: String) { error.value = it }

internal fun setNoticeText(notice: MutableState<String>, it: String) { notice.value = it }

internal fun setRequestKey(requestKey: MutableState<String>, it: String) { requestKey.value = it }

/**
 * A null argument clears the held catalog.
 */
private fun setRentalPageCatalog(catalog: MutableState<JSONObject?>, it: JSONObject?) { catalog.value = it }

private fun setRentalPageBookings(bookings: MutableState<List<JSONObject>>, it: List<JSONObject>) { bookings.value = it }

private fun setRentalPageSelectedCar(selectedCar: MutableIntState, it: Int) { selectedCar.intValue = it }

internal fun setRentalPageCurrent(selected: MutableIntState, it: Int) { selected.intValue = it }

private fun setRentalPageStart(start: MutableState<String>, it: String) { start.value = it }

private fun setRentalPageEnd(end: MutableState<String>, it: String) { end.value = it }

internal fun setRentalPageKey(key: MutableState<String>, it: String) { key.value = it }

private fun setRentalPageError(error: MutableState<String>, it: String) { error.value = it }

internal fun setRentalPageMessage(message: MutableState<String>, it: String) { message.value = it }

private fun setRentalPagePhotoKind(photoKind: MutableState<String>, it: String) { photoKind.value = it }

/**
 * Getters for the rental helpers: the open booking's id and the document kind the picker was opened for.
 */
internal fun rentalPageCurrent(selected: MutableIntState) = selected.intValue

internal fun rentalPagePhotoKind(photoKind: MutableState<String>) = photoKind.value

/**
 * Used by washChatRefresh to store the chat rows it parsed.
 */
private fun setWashChatThreads(state: MutableState<List<JSONObject>>, value: List<JSONObject>) { state.value = value }

/**
 * Used by washChatRefresh to store message rows, and only after a partner check passes.
 */
private fun setWashChatMessages(state: MutableState<List<JSONObject>>, value: List<JSONObject>) { state.value = value }

internal fun setWashChatDraft(state: MutableState<String>, value: String) { state.value = value }

internal fun setWashChatMessageKey(state: MutableState<String>, value: String) { state.value = value }

internal fun setWashChatError(state: MutableState<String>, value: String) { state.value = value }
