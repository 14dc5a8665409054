/*
 * Drives the customer app's chat features under Robolectric, both through the Compose screens and
 * straight through CustomerState. Screen tests start MainActivity with startApp, sign up a fresh
 * random phone through register, and have StandIn.server post service messages to that account.
 * The other tests replace network calls with a customerApiOverride lambda that records each call
 * and answers with fixed pages or ApiError. That override is global, so close clears it after
 * every test, and idleUntil pumps the main looper for a CustomerState built without an activity.
 * The last test reaches a private ordering function by reflection to check which chat groups it
 * keeps.
 */
package ru.lorromex.client

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import ru.lorromex.client.ChatsKit.closeApp
import ru.lorromex.client.ChatsKit.idleUntil
import ru.lorromex.client.ChatsKit.register

/** Helpers of these tests, kept in one object so their names stay apart from other test files. */
internal object ChatsKit {
    /**
     * Clears the global call hook that two tests here set, so its fixed answers or errors can't
     * reach the next test.
     */
    fun closeApp() {
        customerApiOverride = null
    }

    /** A new account through the registration form, with its phone. */
    fun ComposeTestRule.register(): String = ("+7 9" + (1..9).map { (0..9).random() }.joinToString("")).also { signUp(it) }

    /** Runs the main looper until done holds, for a CustomerState made outside an activity. */
    fun idleUntil(done: () -> Boolean) {
        // The deadline is ten seconds from now; once it passes, check throws
        // IllegalStateException("timed out"), so a load that never finishes fails the test instead
        // of hanging it.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Each round runs every task queued on the Robolectric main looper, then sleeps 5 ms
            // so work on other threads gets time to finish before done is checked again.
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5)
        }
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DemoAndChatsTest {
    @get:Rule val compose = AppComposeRule()

    @After fun close() = closeApp()

    @Test
    fun demoScreensWorkWithoutNetwork() {
        // Every call gets ApiError 503, with or without a token, so any screen below that really
        // needed the network would show an error in place of its demo text.
        val calls = mutableListOf<String>()
        // Demo holds no token; calls with one come from activities other tests left running.
        customerApiOverride = { path, token, method, _ -> if (token == null) calls += "$method $path"; throw ApiError(503, "offline") }
        startApp()
        compose.click("Войти в демо-режиме")
        compose.waitText("Здравствуйте, Александр")
        compose.click("Чат с сервисом")
        compose.waitText("Конечно. Напишите удобное время")
        compose.type("Сообщение", "Запишите на диагностику")
        compose.click("Отправить в чат")
        compose.waitText("Запишите на диагностику")
        compose.click("Назад")
        compose.click("Чаты")
        compose.waitText("Мастерская Ромашка")
        compose.click("Настройки чатов")
        compose.click("Сохранить")
        compose.waitText("Настройки чатов сохранены")
        // The wash booking, the wash chat message and the rental request below must each end in
        // the demo refusal notice instead of sending anything.
        compose.click("Записаться на мойку")
        compose.click("Мойка кузова · цена после согласования")
        compose.click("Записаться")
        compose.waitText("В деморежиме заявки не отправляются")
        compose.click("Чат с автомойкой")
        compose.type("Сообщение автомойке", "Здравствуйте")
        compose.click("Отправить")
        compose.waitText("В деморежиме заявки не отправляются")
        compose.click("Карта")
        compose.click("Аренда на время ремонта")
        compose.click("Changan UNI-V")
        compose.click("Согласен на обработку документов для заявки на аренду")
        compose.click("Отправить заявку на аренду")
        compose.waitText("В деморежиме заявки не отправляются")
        compose.click("Назад")
        // A saved selection from history and its price refresh must also work on demo data alone.
        compose.click("История подборов")
        compose.click("BMW 5 серии")
        compose.waitText("Передние тормозные колодки")
        compose.click("Обновить предложение")
        compose.waitText("Демонстрация: цены обновлены")
        compose.click("Назад")
        compose.click("Заказать обратный звонок")
        compose.type("Телефон для перезвона", "+7 912 345-67-89")
        compose.click("Отправить заявку")
        compose.waitText("Демо: заявка на обратный звонок")
        // An empty list shows that none of the screens visited made a tokenless call, even one
        // whose failure a screen might hide.
        assertEquals(emptyList<String>(), calls)
    }

    @Test
    fun serviceChatPagesSendsMarksReadAndPolls() {
        val scenario = startApp()
        val phone = compose.register()
        // said holds the number serviceSays returns for each of the 55 messages; said.last() is
        // what the customer's read-through mark must reach.
        val said = (1..55).map { StandIn.server.serviceSays(phone, "Ответ сервиса $it") }
        compose.click("Чат с сервисом")
        compose.waitText("Ответ сервиса 55")
        val vm = scenario.customer()
        // The first load is one page of 50, the newest ones, since message 55 is already on
        // screen.
        assertEquals(50, vm.chatMessages.size)
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Загрузить ещё"))
        // What "Загрузить ещё" calls, once no poll is loading (the button is disabled while one is).
        idleUntil { !vm.chatLoading }
        // Called inside onActivity so it runs on the main thread, as a click would.
        scenario.onActivity { vm.loadChat(older = true) }
        // 50 plus the 5 older messages gives 55, and chatMore false means no further page is
        // offered.
        idleUntil { vm.chatMessages.size == 55 && !vm.chatMore }
        // server() asks for the newest message with limit=1 and blocks the test thread until the
        // answer arrives; its customer_read_through reaching the last service message shows the
        // open chat marked everything read.
        fun server() = runBlocking { vm.partner("chat/messages?limit=1") }
        idleUntil { server().optInt("customer_read_through") == said.last() }
        compose.type("Сообщение", "Когда будет готово?")
        compose.click("Отправить в чат")
        compose.waitUntil(15_000) { "Когда будет готово?" in compose.texts() }
        // The sent text being messages[0] shows the server lists the newest message first.
        assertEquals("Когда будет готово?", server().rows("messages")[0].getString("body"))
        // This message arrives after the chat is open and the test does nothing to fetch it, so it
        // has to come in through polling and be marked read as well.
        val later = StandIn.server.serviceSays(phone, "Завтра к обеду")
        compose.waitText("Завтра к обеду")
        idleUntil { server().optInt("customer_read_through") == later }
    }

    @Test
    fun chatMergePagingAndRetryKey() {
        val asked = mutableListOf<String>()
        val posted = mutableListOf<JSONObject>()
        fun page(ids: IntProgression, more: Boolean) = JSONObject().put("has_more", more).put("messages",
            JSONArray(ids.map { JSONObject().put("id", it).put("sender_kind", "service").put("body", "m$it") }))
        // Each POST is recorded; the first fails with 500 "Сбой", later ones succeed with id 300 +
        // count (the second POST gets 302, the third 303). A GET with before_id returns ids 51
        // down to 1 with no more pages, any other GET returns 100 down to 51 with more. Both pages
        // hold id 51, and the older page's copy has the body "правка".
        customerApiOverride = { path, _, method, body ->
            asked += "$method $path"
            when {
                method == "POST" -> {
                    posted += body!!
                    if (posted.size == 1) throw ApiError(500, "Сбой")
                    JSONObject().put("id", 300 + posted.size).put("sender_kind", "customer").put("body", body.getString("body"))
                }
                "before_id" in path -> page(51 downTo 1, false).apply { getJSONArray("messages").getJSONObject(0).put("body", "правка") }
                else -> page(100 downTo 51, true)
            }
        }
        // Built straight from the Application with a token set by hand instead of a sign-in; with
        // no activity, idleUntil is what moves its work forward.
        val vm = CustomerState(context as Application).apply { token = "t" }
        vm.loadChat(); idleUntil { !vm.chatLoading }
        assertTrue(vm.chatMore)
        vm.loadChat(older = true); idleUntil { !vm.chatLoading }
        // The older page is asked for before the lowest id held, 51, with the same page size of
        // 50.
        assertEquals("GET customer/chat/messages?limit=50&before_id=51", asked[1])
        // The overlap at 51 is kept once: 50 + 51 rows minus the duplicate gives 100 ids in
        // descending order, and the copy from the page loaded later replaces the earlier one's
        // body.
        assertEquals((100 downTo 1).toList(), vm.chatMessages.map { it.getInt("id") })
        assertEquals("правка", vm.chatMessages.first { it.getInt("id") == 51 }.getString("body"))
        assertFalse(vm.chatMore)
        // The next poll of the newest page doesn't offer older messages again.
        vm.loadChat(); idleUntil { !vm.chatLoading }
        assertFalse(vm.chatMore)
        vm.chatDraft = "Вопрос"
        // The first POST fails, so chatError carries the server's message text.
        vm.sendChat(); idleUntil { !vm.chatSending }
        assertEquals("Сбой", vm.chatError)
        // This retry sends the draft the failed send left and must reuse its idempotency key, so
        // the server can treat both POSTs as one message.
        vm.sendChat(); idleUntil { !vm.chatSending }
        vm.chatDraft = "Вопрос"
        // A new draft after a successful send must get a new key.
        vm.sendChat(); idleUntil { !vm.chatSending }
        val keys = posted.map { it.getString("idempotency_key") }
        assertEquals(keys[0], keys[1])
        assertNotEquals(keys[1], keys[2])
        // Sent messages go in at the top: 303, the latest, ahead of 302.
        assertEquals(listOf(303, 302), vm.chatMessages.take(2).map { it.getInt("id") })
    }

    @Test
    fun chatsHubSettingsAndTowChat() {
        val scenario = startApp()
        val phone = compose.register()
        compose.click("Эвакуатор")
        compose.type("Откуда забрать", "Ленина, 1")
        compose.type("Куда доставить", "Нахимова, 8")
        compose.click("Заказать эвакуатор")
        compose.waitText("Эвакуатор заказан")
        val vm = scenario.customer()
        // The new account's first vehicle, used for the wash booking made directly through partner
        // below, dated one day ahead.
        val car = vm.data!!.rows("vehicles")[0].getInt("id")
        runBlocking { vm.partner("washes/1/bookings", "POST", JSONObject().put("vehicle_id", car).put("service_id", 1)
            .put("starts_at", java.time.OffsetDateTime.now().plusDays(1).toString())) }
        StandIn.server.serviceSays(phone, "Ждём вас")
        // The booking and the service message were made outside the app's screens; the activity is
        // taken down to STARTED and back to RESUMED, as when the user returns to the app, before
        // the hub is opened.
        scenario.moveToState(Lifecycle.State.STARTED); scenario.moveToState(Lifecycle.State.RESUMED)
        compose.click("Чаты")
        compose.waitText("Водитель эвакуатора")
        compose.waitText("Прайм Эра")
        compose.waitText("Новых сообщений: 1")
        // order maps each title to its index in the screen texts, -1 when absent; a non-negative
        // first index with a sorted list means every title is present, in that order, e.g. [2, 5,
        // 9].
        fun order(vararg titles: String) = compose.texts().let { texts -> titles.map(texts::indexOf) }
        // The default order is service, wash, tow.
        val first = order("Чат с автосервисом", "Чат с автомойкой", "Чат с водителем эвакуатора")
        assertTrue(first[0] >= 0 && first == first.sorted())
        compose.click("Настройки чатов")
        // The saved order loads first (then "Сохранить" is enabled), so it can't overwrite the moves.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Сохранить") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // Selecting the tow chat and moving it up twice takes it from third place to first.
        compose.click("Чат с водителем эвакуатора")
        compose.click("↑"); compose.click("↑")
        compose.click("Чат с автомойкой")
        // On this screen the first editable field is the wash chat's label.
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("Мойка у дома")
        compose.click("Сохранить")
        compose.waitText("Настройки чатов сохранены")
        val saved = runBlocking { vm.partner("preferences") }
        // The saved order and label are read back as the server stores them.
        assertEquals("[\"tow\",\"service\",\"wash\"]", saved.getJSONArray("chat_groups").toString())
        assertEquals("Мойка у дома", saved.getJSONObject("chat_labels").getString("wash"))
        compose.click("Чаты")
        compose.waitText("Мойка у дома")
        val shown = order("Чат с водителем эвакуатора", "Чат с автосервисом", "Мойка у дома")
        assertTrue(shown[0] >= 0 && shown == shown.sorted())
        compose.click("Водитель эвакуатора")
        compose.waitText("Сообщение водителю")
        compose.type("Сообщение водителю", "Жду у подъезда")
        compose.click("Отправить")
        compose.waitUntil(15_000) { "Жду у подъезда" in compose.texts() }
        // The tow chat is found by the id of the account's tow request, and items[0] is the
        // message just sent.
        val tow = vm.data!!.rows("requests").first { it.getString("kind") == "tow" }.getInt("id")
        assertEquals("Жду у подъезда", runBlocking { vm.partner("tow-chats/$tow") }.rows("items")[0].getString("body"))
    }

    @Test
    fun chatGroupOrderTakesOnlyTheThreeKnownGroups() {
        // order is a private top-level function, so it is reached through the file class
        // CustomerHubUIKt by reflection and invoked with null as its receiver.
        val order = Class.forName("ru.lorromex.client.CustomerHubUIKt").getDeclaredMethod("order", JSONObject::class.java).apply { isAccessible = true }
        fun of(vararg groups: String) = order.invoke(null, JSONObject().put("chat_groups", JSONArray(groups.toList())))
        // A full saved list is kept as it is; with tow missing, tow comes last; an unknown name
        // such as taxi is dropped; and with no chat_groups at all the result is service, wash,
        // tow.
        assertEquals(listOf("tow", "service", "wash"), of("tow", "service", "wash"))
        assertEquals(listOf("service", "wash", "tow"), of("service", "wash"))
        assertEquals(listOf("service", "wash", "tow"), of("service", "wash", "taxi"))
        assertEquals(listOf("service", "wash", "tow"), order.invoke(null, JSONObject()))
    }
}
