/*
 * Drives MainActivity under Robolectric through the customer features, mostly first in demo mode
 * and then against StandIn.server with a freshly registered phone. FeatureSteps prepares server
 * data directly through rawApi and api, so a test can register a phone, book a repair and then log
 * the app in with the same phone and PASSWORD. The private helpers wrap AppComposeRule with
 * 15-second waits, scrolling, and capture of picker or viewer launches. shadowOf(app) queues every
 * started activity, so pickPhoto clears that queue and startedIntent consumes it one launch at a
 * time. Each test closes its ActivityScenario through use, and forget runs before and after every
 * test.
 */
package ru.lorromex.client

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import ru.lorromex.client.FeatureSteps.PASSWORD
import ru.lorromex.client.FeatureSteps.book
import ru.lorromex.client.FeatureSteps.newPhone
import ru.lorromex.client.FeatureSteps.register
import ru.lorromex.ui.GisMapWebViewClient

/** Steps the feature tests share: a fresh phone, an account made on the stand-in with its token, the activity's CustomerState. */
internal object FeatureSteps {
    /**
     * Every account registered here gets this password, and login types the same constant, so the
     * two must stay equal.
     */
    const val PASSWORD = "долгий пароль 1"

    /**
     * Nine random digits after '+79' give a twelve-character number such as '+79123456789', so
     * each test most likely works on an account of its own.
     */
    fun newPhone() = "+79" + (100_000_000..999_999_999).random()

    /**
     * Registers with the policy accepted and returns the token from the response; runBlocking lets
     * plain test code call it before any activity starts.
     */
    fun register(phone: String, name: String = "Иван"): String = runBlocking {
        rawApi("auth/customer/register", null, "POST", JSONObject().put("phone", phone).put("password", PASSWORD).put("name", name).put("policy_accepted", true)).getString("token")
    }

    /** A repair booked on the stand-in at its first free slot; the stand-in answers it with a pending estimate and a notification. */
    fun book(token: String, description: String): Int = runBlocking {
        // Uses the account's first vehicle and the first listed slot, so it needs an account that
        // already owns a vehicle, as a freshly registered one does in these tests.
        val car = api("customer", token).rows("vehicles")[0].getInt("id")
        val slot = api("customer/slots", token).rows("slots")[0].getInt("id")
        // Returns the booking id, which the tests use to find the request titled '№<id> ·
        // <description>'.
        api("customer/bookings", token, "POST", JSONObject().put("slot_id", slot).put("vehicle_id", car).put("description", description)).getInt("id")
    }
}

/** The jobs of CustomerFeaturesUI, each started from MainActivity in demo mode and online against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FeaturesTest {
    @get:Rule val compose = AppComposeRule()
    /**
     * Cast so shadowOf can reach the application, which records started activities and granted
     * permissions.
     */
    private val app: Application get() = context as Application

    /**
     * Runs both before and after each test, so forgetViewModelFactory also takes effect when the
     * previous test failed midway.
     */
    @Before @After fun forget() = forgetViewModelFactory()

    /**
     * Starts the app and enters demo mode; the greeting shows the demo data is on screen before
     * the test goes on.
     */
    private fun demo() = startApp().also { compose.click("Войти в демо-режиме"); compose.waitText("Здравствуйте, Александр") }

    /**
     * Signs in on a given scenario or a new one; landing is the text that proves the first screen
     * after login is up, 'Обновлено' by default and a notification title when the app was opened
     * at the notifications list.
     */
    private fun login(phone: String, scenario: ActivityScenario<MainActivity> = startApp(), landing: String = "Обновлено") = scenario.also {
        compose.type("Номер телефона", phone); compose.type("Пароль", PASSWORD); compose.click("Войти"); compose.waitText(landing)
    }

    /**
     * Polls up to 15 s for any node containing the text; on failure it prints every visible text
     * before rethrowing, so the log shows what the screen held instead.
     */
    private fun ComposeTestRule.waitText(text: String) = try { waitUntil(15_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() } } catch (e: Throwable) { println("TEXTS " + texts()); throw e }

    /**
     * Types and lets Compose settle, for fields whose validation must update before the next
     * assertion.
     */
    private fun enter(label: String, value: String) { compose.type(label, value); compose.waitForIdle() }

    /**
     * onNodeWithText needs exactly one node with the whole text; the scroll brings a button below
     * the fold into view before the check.
     */
    private fun disabled(text: String) = compose.onNodeWithText(text).apply { performScrollTo() }.assertIsNotEnabled()

    /**
     * For texts shown on several nodes: waits, then scrolls to and clicks the first substring
     * match.
     */
    private fun clickFirst(text: String) {
        compose.waitText(text); compose.onAllNodesWithText(text, substring = true)[0].performScrollTo().performClick(); compose.waitForIdle()
    }

    /**
     * Polls state that is not in the semantics tree: checks, fails with 'timed out' once 15 s have
     * passed, otherwise sleeps 20 ms and lets Compose recompose.
     */
    private fun waitFor(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!check()) { assertTrue("timed out", System.currentTimeMillis() < end); Thread.sleep(20); compose.waitForIdle() }
    }

    /** Answers the file picker with a PNG offered through the app's own FileProvider. */
    private fun pickPhoto(scenario: ActivityScenario<MainActivity>) {
        // The file must lie under a path the 'ru.lorromex.client.files' provider exposes, or
        // getUriForFile throws; the picked image is a 40 × 30 PNG.
        val file = File(app.cacheDir, "customer_files/picked.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val uri = FileProvider.getUriForFile(app, "ru.lorromex.client.files", file)
        compose.click("Добавить файл")
        // The click must start a GET_CONTENT picker for a result, which is then answered with the
        // provider URI as if the user had chosen the file.
        scenario.onActivity {
            val picker = shadowOf(it).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
            shadowOf(it).receiveResult(picker, Activity.RESULT_OK, Intent().setData(uri))
        }
        // Drops the remaining queued launches so a later startedIntent sees only what the test
        // triggers next.
        shadowOf(app).clearNextStartedActivities()
    }

    /**
     * Waits for a launch and removes it from the queue, so each call returns a different one.
     */
    private fun startedIntent(): Intent {
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        return shadowOf(app).nextStartedActivity
    }

    /**
     * Demo: request 100 shows its estimate, rejecting it and adding a photo give demo notices, and
     * going back resets detailId to 0. Online: a request booked through FeatureSteps takes a
     * message, an approved estimate, an attachment and a new time.
     */
    @Test
    fun repairRequestDetailWithEstimatesMessagesAttachmentsAndReschedule() {
        demo().use { scenario ->
            compose.click("Заявки"); compose.click("№100 · Диагностика тормозной системы")
            compose.waitText("Нужна замена передних колодок"); compose.waitText("Проверили тормоза")
            compose.click("Отклонить"); compose.waitText("Демонстрация: Смета отклонена")
            compose.click("Фото изношенных колодок.jpg"); compose.waitText("Демонстрация: в рабочей версии")
            pickPhoto(scenario); compose.waitText("Демонстрация: Материал добавлен"); compose.waitText("picked.png")
            compose.click("Назад"); assertEquals(0, scenario.customer().detailId)
        }
        val phone = newPhone()
        val token = register(phone)
        // Booked before login, so the request is already there when the app first loads.
        val id = book(token, "Стук в подвеске")
        login(phone).use { scenario ->
            compose.click("Заявки"); compose.click("№$id · Стук в подвеске")
            compose.waitText("Диагностика: Стук в подвеске"); compose.waitText("Сервисный пост 1")
            // Sending stays disabled while the message field is empty.
            disabled("Отправить")
            enter("Сообщение по заявке", "Когда забрать?"); compose.click("Отправить"); compose.waitText("Сообщение отправлено")
            compose.click("Согласовать"); compose.waitText("Смета согласована"); compose.waitText("В работе")
            pickPhoto(scenario); compose.waitText("Материал добавлен")
            // The attachment is found by its content description, the file name.
            waitFor { compose.onAllNodesWithContentDescription("picked.png").fetchSemanticsNodes().isNotEmpty() }
            compose.click("picked.png")
            // Tapping the attachment must open it with ACTION_VIEW, typed image/png, through the
            // app's own FileProvider.
            val view = startedIntent()
            assertEquals(Intent.ACTION_VIEW, view.action)
            assertEquals("image/png", view.type)
            assertEquals("ru.lorromex.client.files", view.data!!.authority)
            // Rescheduling stays disabled until a slot is picked.
            disabled("Перенести на выбранное время")
            clickFirst("Сервисный пост 1"); compose.click("Перенести на выбранное время"); compose.waitText("Запись перенесена")
            // The message sent earlier is still listed after rescheduling.
            assertTrue(compose.texts().contains("Когда забрать?"))
        }
    }

    @Test
    fun bookingAServiceSlot() {
        startApp().use {
            compose.signUp(newPhone())
            compose.click("Записаться на сервис")
            // Booking is disabled before a description is typed and a slot chosen.
            compose.waitText("Сервисный пост 1"); compose.waitText("Выберите время записи"); disabled("Записаться")
            compose.type("Что нужно сделать", "Замена масла")
            clickFirst("Сервисный пост 1"); compose.click("Записаться")
            compose.waitText("Вы записаны"); compose.click("Заявки")
            // The new request is listed under its description with status 'Новая'.
            compose.waitText("· Замена масла"); compose.waitText("Новая")
        }
    }

    @Test
    fun towOrderWithRouteMapAndNavigation() {
        // Demo request 101 shows its route, the tow truck line and a map notice.
        demo().use {
            compose.click("Заявки"); compose.click("№101 · Доставка автомобиля в сервис")
            compose.waitText("Садовая, 1 → Полевая, 2"); compose.waitText("Эвакуатор · Алексей · на связи")
            compose.click("Показать на карте"); compose.waitText("Эвакуатор отмечен на карте")
        }
        startApp().use { scenario ->
            compose.signUp(newPhone())
            // Ordering stays disabled until both addresses are filled in.
            compose.click("Эвакуатор"); disabled("Заказать эвакуатор")
            compose.type("Откуда забрать", "Ленина, 10"); enter("Куда доставить", "Нахимова, 8")
            compose.click("Заказать эвакуатор"); compose.waitText("Эвакуатор заказан")
            compose.click("Заявки"); clickFirst("Эвакуация автомобиля")
            compose.waitText("Ленина, 10 → Нахимова, 8")
            compose.click("Рассчитать маршрут · 2ГИС"); compose.waitText("Маршрут рассчитан")
            // A route summary line such as '12,5 км · ≈ 20 мин' must be on screen.
            assertTrue(compose.texts().any { Regex("\\d+[.,]\\d км · ≈ \\d+ мин").matches(it) })
            scenario.onActivity { activity ->
                fun find(view: View): WebView? = view as? WebView ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
                // Depth-first search of the window's view tree for the first WebView, which holds
                // the map.
                val map = find(activity.window.decorView)!!
                assertEquals("file:///android_asset/gis_map.html", shadowOf(map).lastLoadedUrl)
                (shadowOf(map).webViewClient as GisMapWebViewClient).onPageFinished(map, shadowOf(map).lastLoadedUrl)
                assertTrue(shadowOf(map).lastEvaluatedJavascript, shadowOf(map).lastEvaluatedJavascript.contains("paintRoute([[["))
            }
            // Reads the bundled asset to check that it defines render and paintRoute.
            val page = app.assets.open("gis_map.html").bufferedReader().readText()
            assertTrue(page.contains("function render(") && page.contains("function paintRoute("))
            shadowOf(app).clearNextStartedActivities() // the session's notification permission request
            compose.click("Навигатор 2ГИС")
            // The navigator button must launch the navigation activity by class name, with a
            // non-empty sdk_key and a latitude extra.
            val navigation = startedIntent()
            assertEquals("ru.lorromex.navigation.DgisNavigationActivity", navigation.component!!.className)
            assertTrue(navigation.getStringExtra("sdk_key")!!.isNotEmpty() && navigation.getDoubleExtra("latitude", 0.0) > 56)
        }
    }

    @Test
    fun notificationsMarkReadAndOpenTheirTargets() {
        demo().use {
            // Demo starts with two unread; opening one leads to request 100 and leaves one unread.
            compose.waitText("Непрочитанных: 2"); compose.click("Уведомления")
            compose.click("Ремонт начат · новое"); compose.waitText("Заявка №100")
            compose.click("Назад"); compose.waitText("Непрочитанных: 1")
        }
        val phone = newPhone()
        val token = register(phone)
        val id = book(token, "")
        // A service message adds a second unread notification to the one the booking produced.
        StandIn.server.serviceSays(phone, "Машина готова")
        // customer_target asks MainActivity to open the notifications list, so the landing text
        // after login is the estimate notification.
        val tapped = Intent(context, MainActivity::class.java).putExtra("customer_target", "notifications")
        login(phone, launchApp(tapped), "Смета готова · новое").use {
            compose.click("Смета готова · новое"); compose.waitText("Заявка №$id")
            // With the estimate read, one unread remains: the service message opened next.
            compose.click("Назад"); compose.waitText("Непрочитанных: 1")
            compose.click("Уведомления"); compose.click("Сообщение от сервиса · новое"); compose.waitText("Машина готова")
        }
    }

    @Test
    fun garageWithPicturesHistoryLoyaltyAndExpenses() {
        demo().use {
            compose.click("Гараж и история"); compose.waitText("Замена масла и фильтров")
            assertTrue(compose.onAllNodesWithContentDescription("BMW 5 серии").fetchSemanticsNodes().isNotEmpty())
            val texts = compose.texts()
            listOf("Моторное масло, 1 л × 6", "Масло двигателя", "Передние тормозные колодки", "Подготовка к зиме", "Бонусы: 500", "500 · Бонусы за обслуживание")
                .forEach { assertTrue(it, it in texts) }
        }
        startApp().use {
            compose.signUp(newPhone())
            compose.click("Гараж и история")
            // A freshly created account's vehicle must show a picture labelled 'Иллюстрация
            // модели'.
            waitFor { compose.onAllNodesWithContentDescription("Иллюстрация модели").fetchSemanticsNodes().isNotEmpty() }
            compose.type("На что потратили", "Мойка"); disabled("Добавить расход")
            // The test expects the amount to keep only digits, so '5x00' is saved as 500 ₽ under
            // today's date.
            enter("Сумма, ₽", "5x00"); compose.click("Добавить расход")
            compose.waitText("Расход добавлен"); compose.waitText("${LocalDate.now()} · Мойка"); compose.waitText("500 ₽")
        }
    }

    @Test
    fun familyAccessShareRemoveAndOpenASharedVehicle() {
        demo().use {
            compose.click("Семейный доступ"); compose.click("Семейный автомобиль"); compose.waitText("М456ММ70 · 60000 км")
        }
        val me = newPhone()
        val relative = newPhone()
        val token = register(relative, "Борис")
        // The relative shares their first vehicle with my number before my account exists; after
        // sign-up it must be listed as 'Доступен вам'.
        runBlocking { api("customer/vehicles/${api("customer", token).rows("vehicles")[0].getInt("id")}/shares", token, "POST", JSONObject().put("phone", me)) }
        startApp().use {
            compose.signUp(me)
            compose.click("Семейный доступ")
            // '8 ' plus the four characters after '+7' is too short, so the format hint shows and
            // no share button exists; the second entry adds the remaining six digits.
            compose.type("Телефон члена семьи", "8 " + relative.substring(2, 6))
            compose.waitText("Укажите телефон в формате"); assertTrue(compose.onAllNodesWithText("Открыть доступ").fetchSemanticsNodes().isEmpty())
            enter("Телефон члена семьи", relative.substring(6))
            compose.click("Открыть доступ"); compose.waitText("Семейный доступ открыт"); compose.waitText("Борис")
            compose.click("Закрыть доступ"); compose.waitText("Доступ закрыт")
            // Closing access removes the relative's name from the screen.
            assertTrue("Борис" !in compose.texts())
            clickFirst("Доступен вам"); compose.waitText(" · 0 км")
            // The shared vehicle opens a card whose mileage line reads ' · 0 км' exactly once.
            assertEquals(1, compose.onAllNodesWithText(" · 0 км").fetchSemanticsNodes().size)
        }
    }

    @Test
    fun settingsPageActions() {
        startApp().use {
            compose.signUp(newPhone())
            compose.click("Настройки")
            // The permission is granted before toggling; the first click turns notifications off,
            // the second turns them on again.
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            compose.onNode(isToggleable()).performClick(); compose.waitText("Уведомления отключены на этом устройстве")
            compose.onNode(isToggleable()).performClick(); compose.waitText("Уведомления подключены")
            // Each sub-page is opened and left with Назад, after which settings are reopened.
            compose.click("Резервный код"); compose.waitText("Восстановление доступа"); compose.click("Назад")
            compose.click("Настройки"); compose.click("Чаты"); compose.waitText("Порядок чатов"); compose.click("Назад")
            compose.click("Настройки"); compose.click("Обновления приложения")
            // The updates entry shows an android.app.Dialog rather than Compose content, so it is
            // found through ShadowDialog and dismissed by hand.
            val dialog = ShadowDialog.getLatestDialog()
            assertTrue(dialog.isShowing); dialog.dismiss()
            compose.click("Выйти"); compose.waitText("Войти в демо-режиме")
        }
    }

    @Test
    fun backgroundRefreshOnResumeAndWhileShown() {
        val phone = newPhone()
        startApp().use { scenario ->
            compose.signUp(phone)
            // '—' means no refresh has run since sign-up.
            compose.waitText("Обновлено: —")
            StandIn.server.serviceSays(phone, "Машина готова")
            val pushes = { StandIn.server.deliver(phone, mapOf("notification_id" to "0")) }
            // Going down to STARTED and back to RESUMED resumes the activity, which must refresh:
            // counts appear and a push for the notification is delivered.
            scenario.moveToState(Lifecycle.State.STARTED); scenario.moveToState(Lifecycle.State.RESUMED)
            compose.waitText("Новых сообщений: 1"); compose.waitText("Непрочитанных: 1"); waitFor { pushes().isNotEmpty() }
            // A refresh stamps the time, as in 'Обновлено: 14:05' or with seconds.
            assertTrue(compose.texts().any { Regex("Обновлено: \\d\\d:\\d\\d(:\\d\\d)?").matches(it) })
            StandIn.server.serviceSays(phone, "Ещё одно")
            // With the activity kept resumed, advancing the Compose clock by 31 s must bring
            // another refresh that finds the second message.
            compose.mainClock.advanceTimeBy(31_000)
            compose.waitText("Новых сообщений: 2")
            // A request closed while a refresh is loading stays closed: the refresh writes back no detail.
            val vm = scenario.customer()
            // Reads the private refreshJob by reflection to know whether a refresh is running.
            val refreshing = CustomerState::class.java.getDeclaredField("refreshJob").apply { isAccessible = true }
            val id = book(vm.token!!, "Стук в подвеске")
            // Waits for the detail and for any refresh to end, so the next refresh starts from
            // idle.
            scenario.onActivity { vm.openRequest(id) }; waitFor { vm.detail != null && (refreshing.get(vm) as Job?)?.isActive != true }
            // refresh and closeRequest run in one main-thread block, so the close lands while the
            // refresh is still loading.
            scenario.onActivity { vm.refresh(); vm.closeRequest() }; waitFor { (refreshing.get(vm) as Job).isCompleted }
            assertNull(vm.detail)
        }
    }
}
