/*
 * Renders the customer's own-fleet rental screen, with a booking summary card and a car-search
 * card that takes photos. Remembered state holds the car and booking JSON, a photo counter and the
 * busy and error flags. refresh fills the car and booking values from two partner endpoints.
 * Button clicks and the image picker run their work through action, which uses the passed scope
 * and shows failures in the Notice at the top. The first load runs in a LaunchedEffect instead and
 * drops its errors.
 */
package ru.lorromex.client

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavController
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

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
        bookings.value = rows(state.partner("rental/bookings"), "items")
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
