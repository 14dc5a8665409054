package ru.lorromex.client

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.ByteArrayInputStream
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import ru.lorromex.client.ChatsKit.closeApp
import ru.lorromex.client.ChatsKit.idleUntil
import ru.lorromex.client.ChatsKit.register
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf

/** The photo the picker hands back: a JPEG from a content provider. */
class PickedPhotos : ContentProvider() {
    /**
     * Only getType matters: every URI is reported as image/jpeg, reads come from the streams the
     * test registers on the shadow resolver, and the other operations return null or 0.
     */
    override fun onCreate() = true
    override fun getType(uri: Uri) = "image/jpeg"
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PartnersTest {
    @get:Rule val compose = AppComposeRule()

    @After fun close() = closeApp()

    /**
     * Clicks the first substring match for texts on several nodes; a failing scroll, as outside a
     * scrollable container, is ignored.
     */
    private fun tap(text: String) {
        compose.waitText(text)
        compose.onAllNodesWithText(text, substring = true)[0].apply { runCatching { performScrollTo() } }.performClick()
        compose.waitForIdle()
    }

    @Test
    fun washBookedCancelledAndItsChat() {
        val scenario = startApp()
        compose.register()
        val vm = scenario.customer()
        compose.click("Записаться на мойку")
        compose.waitText("Мойка на Полевой")
        tap("Мойка кузова · от")
        compose.click("Записаться")
        compose.waitText("Заявка отправлена. Ответ мойки")
        compose.waitText("Ожидает ответа")
        // The booking must name partner 1, service 1 and the account's first vehicle;
        // map(booking::getInt) reads the three fields in that order.
        val booking = runBlocking { vm.partner("wash/bookings") }.rows("items")[0]
        assertEquals(listOf(1, 1, vm.data!!.rows("vehicles")[0].getInt("id")), listOf("partner_id", "service_id", "vehicle_id").map(booking::getInt))
        compose.click("Отменить")
        compose.waitText("Отменено")
        assertEquals("cancelled", runBlocking { vm.partner("wash/bookings") }.rows("items")[0].getString("status"))
        compose.click("Чат с автомойкой")
        compose.type("Сообщение автомойке", "Можно пораньше?")
        compose.click("Отправить")
        compose.waitUntil(15_000) { "Можно пораньше?" in compose.texts() }
        // The message must be stored first in the wash chat on the server.
        assertEquals("Можно пораньше?", runBlocking { vm.partner("washes/1/chat") }.rows("items")[0].getString("body"))
        (1..3).forEach { n ->
            // Each message shows before the next is typed, so no send clears a draft typed after it.
            compose.waitUntil(15_000) { compose.texts().count { it == "Можно пораньше?" || it.startsWith("Вопрос ") } == n }
            compose.type("Сообщение автомойке", "Вопрос $n")
            compose.click("Отправить")
        }
        // After three more messages the send button must still be reachable by scrolling and
        // displayed.
        compose.waitText("Отправить")
        compose.onNodeWithText("Отправить").performScrollTo().assertIsDisplayed()
        compose.click("Карта")
        // onNewIntent is protected, so it is called by reflection on the running activity with the
        // 'wash-chats' target; the app must then show the wash chat list.
        scenario.onActivity { activity ->
            Activity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }
                .invoke(activity, Intent(activity.intent).putExtra("customer_target", "wash-chats"))
        }
        compose.waitText("Открыть переписку")
        compose.click("Прайм Эра")
        compose.waitText("Можно пораньше?")
    }

    @Test
    fun rentalRequestDocumentsOfferAcceptCancel() {
        val scenario = startApp()
        compose.register()
        val vm = scenario.customer()
        // Registers PickedPhotos under the authority the picked URIs use.
        Robolectric.setupContentProvider(PickedPhotos::class.java, "picked.photos")
        val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0xE0.toByte()) + ByteArray(64)
        compose.click("Аренда на время ремонта")
        compose.click("Changan UNI-V")
        compose.click("Согласен на обработку документов для заявки на аренду")
        compose.click("Отправить заявку на аренду")
        compose.waitText("Загрузите документы")
        // For each document the URI serves the same bytes, the button must start a PICK_IMAGES
        // picker, and the returned URI must mark the button with '✓'.
        for ((button, name) in listOf("Паспорт" to "passport.jpg", "Водительское удостоверение" to "licence.jpg")) {
            val uri = Uri.parse("content://picked.photos/$name")
            shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(jpeg) }
            compose.click(button)
            scenario.onActivity { activity ->
                val pick = shadowOf(activity).nextStartedActivityForResult
                assertEquals("android.provider.action.PICK_IMAGES", pick.intent.action)
                shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
            }
            compose.waitText("$button ✓")
        }
        compose.click("Отправить заявку")
        compose.waitText("Ожидает ответа")
        // Reads the first rental booking from the server anew on each call.
        fun booking() = runBlocking { vm.partner("rental/bookings") }.rows("items")[0]
        assertEquals(listOf("licence", "passport"), booking().rows("documents").map { it.getString("kind") }.sorted())
        // The server makes an offer on the booking, so the accept button can be used.
        StandIn.server.offerRental(booking().getInt("id"))
        compose.click("Принять условия")
        compose.waitText("Бронирование подтверждено")
        assertEquals("confirmed", booking().getString("status"))
        compose.click("Отменить заявку")
        compose.waitText("Заявка отменена")
        // Deleting the passport photo after cancelling leaves only the licence; idleUntil waits
        // until the server shows one document.
        compose.click("Удалить фото: паспорт")
        idleUntil { booking().rows("documents").size == 1 }
        assertEquals(listOf("cancelled", "licence"), booking().let { listOf(it.getString("status"), it.rows("documents")[0].getString("kind")) })
    }

    @Test
    fun washSelectionIsRepairedAndReset() {
        fun wash(id: Int, slug: String, service: Int) = JSONObject().put("id", id).put("slug", slug)
            .put("services", JSONArray().put(JSONObject().put("id", service)))
        // Wash list: wash 2 offering service 4, then wash 1 offering service 1; every other path
        // returns no items.
        customerApiOverride = { path, _, _, _ ->
            if (path == "customer/washes") JSONObject().put("items", JSONArray().put(wash(2, "polevaya", 4)).put(wash(1, "prime-era", 1)))
            else JSONObject().put("items", JSONArray())
        }
        // A CustomerState built directly, with no activity, and given a token.
        val vm = CustomerState(context as Application).apply { token = "t" }
        val washes = mutableStateOf(emptyList<JSONObject>())
        val bookings = mutableStateOf(emptyList<JSONObject>())
        val washId = mutableIntStateOf(0)
        val service = mutableIntStateOf(4)
        // Sets the chosen wash and service, runs washPageRefresh and returns the resulting [wash,
        // service].
        fun refresh(wash: Int, chosen: Int): List<Int> {
            washId.intValue = wash; service.intValue = chosen
            runBlocking { washPageRefresh(vm, washes, bookings, washId, service) }
            return listOf(washId.intValue, service.intValue)
        }
        // Nothing chosen gives wash 1 with the service reset to 0, though wash 2 is listed first.
        assertEquals(listOf(1, 0), refresh(0, 4))
        // A wash that exists with a service it offers is kept as it is.
        assertEquals(listOf(2, 4), refresh(2, 4))
        // Unknown wash 9 becomes wash 1, and service 1 is kept because wash 1 offers it.
        assertEquals(listOf(1, 1), refresh(9, 1))
        // Wash 2 does not offer service 1, so the service resets to 0.
        assertEquals(listOf(2, 0), refresh(2, 1))
        val session = mutableStateOf("s")
        // selectWash is a private top-level function reached by reflection; picking wash 2 from
        // 1/1 must set wash 2, reset the service, change the session value and save 2 under 'wash'
        // in partner-choice preferences.
        Class.forName("ru.lorromex.client.CustomerPartnersUIKt").declaredMethods.first { it.name == "selectWash" }.apply { isAccessible = true }
            .invoke(null, washes.value[0], context, washId.apply { intValue = 1 }, service.apply { intValue = 1 }, session)
        assertEquals(listOf(2, 0), listOf(washId.intValue, service.intValue))
        assertNotEquals("s", session.value)
        assertEquals(2, context.getSharedPreferences("partner-choice", Context.MODE_PRIVATE).getInt("wash", 0))
    }

    @Test
    fun partnerTargetsAreTheThreeScreensOrAPositiveId() {
        // Accepted: the three screens and a positive id, nine digits at most as '123456789' shows.
        listOf("wash", "rental", "wash-chats", "rental:7", "wash-chat:123456789").forEach { assertTrue(it, isPartnerTarget(it)) }
        // Rejected: zero, empty id, leading zero, ten digits, unknown prefix, bare 'chat' and
        // trailing letters.
        listOf("rental:0", "wash-chat:", "wash-chat:07", "wash-chat:1234567890", "tow-chat:3", "chat", "rental:7x").forEach { assertFalse(it, isPartnerTarget(it)) }
    }
}
