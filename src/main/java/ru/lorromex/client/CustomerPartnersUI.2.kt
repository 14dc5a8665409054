/*
 * Renders the car wash screen as a single composable that loads a partner catalog and the
 * customer's bookings, then lets the user pick a partner, car, service, time and comment before
 * sending a booking. Every load goes through washPageRefresh, which receives the catalog and
 * bookings holders together with the partner and service selections. Button actions are run
 * through washPageAction with the shared scope, busy flag and error holder. Form state is
 * saveable, while busy, error and notice are kept only for the current composition.
 */
package ru.lorromex.client

import android.content.Context
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import org.json.JSONObject
import ru.lorromex.ui.premiumParallax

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
    val refreshRequest = rememberSaveable { mutableStateOf(java.util.UUID.randomUUID().toString()) }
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
    if(catalog.value.size>1)Row(Modifier.horizontalScroll(rememberScrollState()),horizontalArrangement=Arrangement.spacedBy(8.dp),verticalAlignment=Alignment.Top){catalog.value.forEach{FilterChip(selected=selected.intValue==it.optInt("id"),onClick={washPageSelectPartner(it,context,selected,selectedService,refreshRequest)},label={Text(it.optString("name"))},Modifier.premiumParallax())}}
    // place is null when the selected id matches no catalog entry, for example the stored default
    // of 0, and then the whole booking form below is hidden.
    val place=catalog.value.firstOrNull{it.optInt("id")==selected.intValue}
    // photoIndex is keyed on the selected partner, so it resets to 0 on a switch; the modulo wraps
    // it, e.g. with 3 photos an index of 4 shows photo 1.
    if(place!=null){AppCard{SectionTitle(place.optString("name"));Text(place.optString("address"),color=muted);val photos=place.optJSONArray("photos");val photoIndex=remember(selected.intValue){mutableIntStateOf(0)};if(photos!=null&&photos.length()>0){PartnerPhoto(photos.optString(photoIndex.intValue%photos.length()),"Фотографии "+place.optString("name"));if(photos.length()>1)CustomerGlassTextButton(onClick={photoIndex.intValue++}){Text("Следующее фото")}};if(place.optString("description").isNotBlank())Text(place.optString("description"));CustomerGlassOutlinedButton(onClick={onChat(selected.intValue)}){Text("Чат с автомойкой")}}
        SectionTitle("Ваш автомобиль"); if(cars.isEmpty())CustomerGlassOutlinedButton(onClick=onAddCar){Text("Добавить автомобиль")}
        Row(Modifier.horizontalScroll(rememberScrollState()),horizontalArrangement=Arrangement.spacedBy(8.dp),verticalAlignment=Alignment.Top){cars.forEach{FilterChip(selectedCar.intValue==it.optInt("id"),{selectedCar.intValue=it.optInt("id");refreshRequest.value=java.util.UUID.randomUUID().toString()},{Text(it.optString("name"))})}}
        // A service with a null price_from_kopecks is labelled as priced after agreement, and the
        // chosen service gets a check mark.
        SectionTitle("Что нужно сделать"); rows(place,"services").forEach{s-> val sel=s.optInt("id")==selectedService.value; CustomerGlassOutlinedButton({selectedService.intValue=s.optInt("id");refreshRequest.value=java.util.UUID.randomUUID().toString()},Modifier.fillMaxWidth()){Text("${if(sel)"✓ " else ""}${s.optString("name")}${if(!s.isNull("price_from_kopecks"))" · от ${money(s.optLong("price_from_kopecks"))}" else " · цена после согласования"}")}}
        PartnerDate("Желаемое время",desiredTime.value){desiredTime.value=it;refreshRequest.value=java.util.UUID.randomUUID().toString()}
        // Input is cut to 1000 characters, and every edit renews the request key like the other
        // form fields.
        OutlinedTextField(comment.value,{comment.value=it.take(1000);refreshRequest.value=java.util.UUID.randomUUID().toString()},label={Text("Комментарий")},modifier=Modifier.fillMaxWidth())
        Text("Время указано по Томску. Мойка подтвердит запись и стоимость. До подтверждения выбранное время не забронировано.",color=muted)
        // Enabled only when idle, a service is chosen and selectedCar matches one of the given
        // cars. The key is not renewed after sending, so pressing again with an unchanged form
        // sends the same key.
        CustomerGlassButton({washPageAction(scope,busy,error){vm.bookWash(selected.intValue,selectedCar.intValue,selectedService.intValue,desiredTime.value,comment.value,refreshRequest.value);notice.value="Запись отправлена. Мойка подтвердит её и стоимость.";washPageRefresh(vm,catalog,bookings,selected,selectedService)}},Modifier.fillMaxWidth(),!busy.value&&selectedService.value>0&&cars.any{it.optInt("id")==selectedCar.intValue}){Text(if(busy.value)"Отправляем…" else "Записаться")}
    }
    SectionTitle("Мои записи на мойку"); if(bookings.value.isEmpty())Text("Здесь появятся ваши записи и подтверждения автомойки.",color=muted)
    // The chat button uses the booking's own partner_id, not the current selection. Cancel appears
    // only for "requested" or "confirmed" bookings, and a null price_kopecks is shown as a price
    // still being agreed.
    bookings.value.forEach{AppCard{SectionTitle(it.optString("service"));Text(it.optString("partner"));Text("${time(it.optString("starts_at"))} · ${partnerStatus(it.optString("status"))}",color=green);Text(it.optString("address"),color=muted);Text(if (it.isNull("price_kopecks")) "Стоимость согласуется" else money(it.optLong("price_kopecks")));CustomerGlassTextButton(onClick={onChat(it.optInt("partner_id"))}){Text("Чат с автомойкой")};if(it.optString("status") in listOf("requested","confirmed"))CustomerGlassTextButton({washPageAction(scope,busy,error){vm.cancelWashBooking(it.optInt("id"));washPageRefresh(vm,catalog,bookings,selected,selectedService)}},enabled=!busy.value){Text("Отменить")}}}
}
