/*
 * Exercises customer sign-in end to end. Tests drive the Compose UI through AppComposeRule, while
 * accounts are prepared directly on StandIn.server through rawApi. Results are checked both on
 * screen and in what CustomerSignIn has saved. The later tests pin down the rules the flows rest
 * on: customerPhone normalisation, the message chosen for each refusal, one-time token renewal in
 * api, and that a superseded login attempt writes nothing. Shared state (the view-model factory
 * and customerApiOverride) is cleared before and after every test, so a scripted API cannot carry
 * into the next test.
 */
package ru.lorromex.client

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Shared password for every account made here. Registration accepts it, unlike the short password
 * errorTextsPerStatus sends to get a validation refusal.
 */
private const val PASSWORD = "долгий пароль 1"

/**
 * "+7 9" plus nine random digits, e.g. "+7 9123456789", which customerPhone turns into
 * "+79123456789". Each call gives a new number, so tests on the shared server do not reuse one
 * another's accounts unless the random digits repeat.
 */
private fun newPhone() = "+7 9" + (1..9).joinToString("") { Random.nextInt(10).toString() }

/** An account made on the stand-in as another device would; gives its first token. */
private fun account(phone: String, password: String = PASSWORD): String = runBlocking {
    // Read only so the server is in place before the request; the value itself is discarded.
    StandIn.server
    // The registration answer carries the account's first access token under "token". Nothing is
    // saved on the device, so the app still has to sign in by itself.
    rawApi("auth/customer/register", null, "POST", JSONObject().put("name", "Иван").put("phone", phone).put("password", password))
        .getString("token")
}

/**
 * Runs the call to completion and returns the ApiError it threw. It returns null on success or on
 * any other exception, so a comparison of ?.status or ?.message with an expected value fails on
 * both.
 */
private fun refusal(block: suspend () -> Any?): ApiError? = runCatching { runBlocking { block() } }.exceptionOrNull() as? ApiError

/** Runs the main looper until the condition holds (view model coroutines resume there). */
private fun idleUntil(timeout: Long = 10_000, condition: () -> Boolean) {
    // Wall-clock deadline; timeout is in milliseconds.
    val end = System.currentTimeMillis() + timeout
    while (true) {
        // Drains queued main-looper tasks first, so state set by a coroutine resuming there is
        // visible to the condition.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        // The check comes after the condition, so a condition that holds on the last pass still
        // returns. Past the deadline it throws IllegalStateException("timed out").
        check(System.currentTimeMillis() < end) { "timed out" }
        // Gives background threads time to post their results before the next drain.
        Thread.sleep(10)
    }
}

// The same sandbox as AppStartTest, so the stand-in is started once in the JVM.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SignInTest {
    @get:Rule val compose = AppComposeRule()

    /**
     * Runs both before and after each test, so an offline or scripted customerApiOverride never
     * reaches another test.
     */
    @Before @After fun reset() {
        forgetViewModelFactory()
        customerApiOverride = null
    }

    /**
     * Waiting for the demo button shows the sign-in screen is up. The remember checkbox is clicked
     * only to turn it off, so it has to start checked.
     */
    private fun signIn(phone: String, password: String, remember: Boolean = true) {
        compose.waitText("Войти в демо-режиме")
        compose.type("Номер телефона", phone)
        compose.type("Пароль", password)
        if (!remember) compose.click("Оставаться в системе")
        compose.click("Войти")
    }

    // Jobs, from MainActivity against the stand-in

    @Test
    fun signsInAndKeepsTheSignInOnlyWhenAsked() {
        val phone = newPhone()
        account(phone)
        startApp().use {
            // With remember off, the greeting proves the login worked, yet nothing may be saved.
            signIn(phone, PASSWORD, remember = false)
            compose.waitText("Здравствуйте, Иван")
            assertFalse(CustomerSignIn.hasSaved())
        }
        launchApp().use {
            signIn(phone, PASSWORD)
            compose.waitText("Здравствуйте, Иван")
            // The saved session keeps the phone exactly as typed, spaces included, unlike the
            // server's normalised form checked in the next test.
            assertEquals(phone, CustomerSignIn.restore()!!.getString("phone"))
        }
    }

    @Test
    fun registersWithNamePhoneAndPasswordTwice() {
        val phone = newPhone()
        startApp().use {
            compose.signUp(phone, PASSWORD)
            // The saved access token is accepted by "customer". That endpoint reports the
            // normalised phone, hence customerPhone(phone) rather than the typed text.
            assertEquals(customerPhone(phone), runBlocking { api("customer", CustomerSignIn.restore()!!.getString("access_token")) }.getString("phone"))
        }
    }

    @Test
    fun resumesTheSavedSignInAtStartAndByTheButton() {
        val phone = newPhone()
        account(phone)
        startApp().use { signIn(phone, PASSWORD); compose.waitText("Здравствуйте, Иван") }
        // A second start signs in by itself.
        launchApp().use { compose.waitText("Здравствуйте, Иван") }
        // A start without a connection keeps the saved sign-in and offers it, also after demo and its logout.
        customerApiOverride = { _, _, _, _ -> customerApiOverride = null; throw IOException("offline") }
        launchApp().use {
            compose.waitText("Не удалось восстановить вход")
            compose.click("Войти в демо-режиме")
            compose.click("Настройки")
            compose.click("Выйти")
            compose.waitText("Войти в сохранённый аккаунт")
            // After the demo logout, exactly one saved-account button may be shown.
            assertEquals(1, compose.texts().count { it == "Войти в сохранённый аккаунт" })
            compose.click("Войти в сохранённый аккаунт")
            compose.waitText("Здравствуйте, Иван")
        }
    }

    @Test
    fun signOutTellsTheServerAndReturnsToSignIn() {
        val phone = newPhone()
        startApp().use {
            compose.signUp(phone, PASSWORD)
            // Taken before logout, so the server can later be asked whether this token was
            // revoked.
            val token = CustomerSignIn.restore()!!.getString("access_token")
            compose.click("Настройки")
            compose.click("Выйти")
            compose.waitText("Войти в демо-режиме")
            assertFalse(CustomerSignIn.hasSaved())
            assertTrue(compose.texts().none { it == "Войти в сохранённый аккаунт" })
            // The server-side logout can finish after the screen changes, so this polls until the
            // old token is refused with 401.
            compose.waitUntil(10_000) { refusal { rawApi("customer", token) }?.status == 401 }
        }
    }

    @Test
    fun backupCodeFromSettingsResetsThePasswordAndSignsIn() {
        val phone = newPhone()
        val fresh = "новый долгий пароль"
        startApp().use {
            compose.signUp(phone, PASSWORD)
            compose.click("Настройки")
            compose.click("Резервный код")
            compose.type("Текущий пароль", PASSWORD)
            compose.click("Получить резервный код")
            compose.waitText("Ваш резервный код")
            // Picks the code from the screen texts by its shape: four groups of four capital
            // letters or digits joined by hyphens.
            val code = compose.texts().first { it.matches(Regex("[A-Z0-9]{4}(-[A-Z0-9]{4}){3}")) }
            compose.click("Назад")
            compose.click("Настройки")
            compose.click("Выйти")
            compose.click("Забыли пароль?")
            compose.type("Телефон", phone)
            compose.type("Резервный код", code)
            compose.type("Новый пароль", fresh)
            compose.type("Повторите пароль", fresh)
            compose.click("Сохранить новый пароль")
            compose.waitText("Здравствуйте, Иван")
            // The old password now gets 401, so the reset replaced it.
            assertEquals(401, refusal { rawApi("auth/customer/login", null, "POST", JSONObject().put("phone", phone).put("password", PASSWORD)) }?.status)
        }
    }

    @Test
    fun wrongPasswordTakenPhoneAndWrongCodeShowTheAppsMessages() {
        val phone = newPhone()
        // The phone is registered beforehand, so the later sign-up attempt hits a taken number.
        account(phone)
        startApp().use {
            signIn(phone, "не тот пароль")
            compose.waitText("Войдите снова: проверьте телефон и пароль.")
            // No phone is typed on the registration form, yet the taken-number error appears, so
            // the form must reuse the phone entered for sign-in.
            compose.click("Зарегистрироваться")
            compose.type("Как к вам обращаться", "Пётр")
            compose.type("Пароль", PASSWORD)
            compose.type("Повторите пароль", PASSWORD)
            compose.click("Создать аккаунт")
            compose.waitText("Этот номер уже зарегистрирован")
            compose.click("Уже есть аккаунт? Войти")
            compose.click("Забыли пароль?")
            compose.type("Телефон", phone)
            // A well-shaped code that was never issued, so the reset is refused.
            compose.type("Резервный код", "AAAA-BBBB-CCCC-DDDD")
            compose.type("Новый пароль", PASSWORD)
            compose.type("Повторите пароль", PASSWORD)
            compose.click("Сохранить новый пароль")
            compose.waitText("Проверьте телефон, резервный код и требования к паролю")
        }
    }

    // Rules the jobs rest on

    @Test
    fun phoneNormalisation() {
        // A leading 8, +7 or bare 7 all become +7 followed by the ten remaining digits.
        assertEquals("+79991234567", customerPhone("8 (999) 123-45-67"))
        assertEquals("+79991234567", customerPhone("+7 999 123-45-67"))
        assertEquals("+79991234567", customerPhone("79991234567"))
        // Rejected inputs: empty, ten digits with no prefix, one digit too many, another country
        // code, and a leading 9. Each input doubles as the assertion message.
        listOf("", "999 123 45 67", "+7 999 123-45-678", "+1 999 123-45-67", "9 999 123-45-67").forEach { assertNull(it, customerPhone(it)) }
    }

    @Test
    fun errorTextsPerStatus() {
        val phone = newPhone()
        val token = account(phone)
        fun login(password: String) = refusal { rawApi("auth/customer/login", null, "POST", JSONObject().put("phone", phone).put("password", password)) }
        assertEquals("Войдите снова: проверьте телефон и пароль.", login("не тот пароль")?.message)
        assertEquals("Раздел пока недоступен на сервере.", refusal { rawApi("customer/no-such-page", token) }?.message)
        val register = JSONObject().put("name", "Иван").put("phone", phone)
        // put changes register itself, so register now holds PASSWORD, and the copy below starts
        // from that state.
        assertEquals("Этот номер уже зарегистрирован. Войдите или восстановите доступ.",
            refusal { rawApi("auth/customer/register", null, "POST", register.put("password", PASSWORD)) }?.message)
        assertEquals("Проверьте заполненные поля и выбранное время.",
            refusal { rawApi("auth/customer/register", null, "POST", JSONObject(register.toString()).put("phone", newPhone()).put("password", "короткий")) }?.message)
        // Nine more wrong attempts, ten counting the one above. After that even the right password
        // is refused with the too-many-attempts text.
        repeat(9) { login("не тот пароль") }
        assertEquals("Слишком много попыток. Попробуйте позже.", login(PASSWORD)?.message)
        // CustomerState.message: the app's texts as they are, anything else is a lost connection.
        val vm = CustomerState(context as Application)
        // ApiError and IllegalArgumentException keep their own text; an IOException becomes the
        // no-connection message.
        assertEquals("Проверьте", vm.message(ApiError(422, "Проверьте")))
        assertEquals("Выберите фото", vm.message(IllegalArgumentException("Выберите фото")))
        assertEquals("Нет связи. Проверьте интернет и повторите действие.", vm.message(IOException("reset")))
    }

    @Test
    fun refusedTokenIsRenewedOnceWithTheSavedPasswordOnly() {
        // Prepares CustomerSignIn without starting the app, since the calls below use it directly.
        CustomerSignIn.initialize(context)
        val phone = newPhone()
        val token = account(phone)
        // The trailing lambda answers whether this attempt is still the current one; true lets the
        // save go through.
        assertTrue(CustomerSignIn.saveAfterAccount(context, phone, PASSWORD, token, JSONObject()) { true })
        // Logging out on the server makes this token refused, so the next api call has to renew
        // it.
        runBlocking { rawApi("auth/customer/logout", token, "POST") }
        // Succeeds despite the revoked token. The trace below shows how: api calls the path, logs
        // in with the saved password after a 401, and retries once.
        assertEquals(customerPhone(phone), runBlocking { api("customer", token) }.getString("phone"))
        // current maps the token passed in to the one now in effect: a new one, which is also what
        // the saved session holds.
        val renewed = CustomerSignIn.current(token)
        assertNotEquals(token, renewed)
        assertEquals(renewed, CustomerSignIn.restore()!!.getString("access_token"))
        // Without a saved password the refusal stays.
        CustomerSignIn.clear(removeCredentials = true)
        val other = account(newPhone())
        runBlocking { rawApi("auth/customer/logout", other, "POST") }
        assertEquals(401, refusal { api("customer", other) }?.status)
        // A server that keeps refusing gets one new sign-in, not a loop.
        val calls = mutableListOf<String>()
        // Scripted API: records every path, answers login with a fresh token and refuses
        // everything else with 401.
        customerApiOverride = { path, _, _, _ ->
            synchronized(calls) { calls += path }
            if (path == "auth/customer/login") JSONObject().put("token", "renewed-" + Random.nextInt()) else throw ApiError(401, "refused")
        }
        val refused = "refused-" + Random.nextInt()
        CustomerSignIn.saveAfterAccount(context, phone, PASSWORD, refused, JSONObject()) { true }
        assertEquals(401, refusal { api("customer", refused) }?.status)
        // Renewal happens once: the first call, one login, one retry, and then the 401 is returned
        // rather than looping.
        assertEquals(listOf("customer", "auth/customer/login", "customer"), calls)
        // At start such a refusal drops the saved sign-in.
        assertNull(runBlocking { CustomerSignIn.restore(context) { true } })
        assertFalse(CustomerSignIn.hasSaved())
    }

    @Test
    fun olderAttemptsWriteNothing() {
        CustomerSignIn.initialize(context)
        CustomerSignIn.clear(removeCredentials = true)
        val vm = CustomerState(context as Application)
        // A slow login overtaken by the demo leaves the demo in place and saves nothing.
        val answer = CountDownLatch(1)
        // The login is held on the latch, so it is still in flight when the demo starts; other
        // paths answer at once.
        customerApiOverride = { path, _, _, _ ->
            if (path == "auth/customer/login") answer.await(10, TimeUnit.SECONDS)
            JSONObject().put("token", "late-token").put("name", "Иван")
        }
        try {
            vm.login("+79990001122", PASSWORD, true)
            // busy turning true shows the login request has started.
            idleUntil { vm.busy }
            vm.startDemo()
        } finally { answer.countDown() }
        // Gives the late login answer time to arrive, then lets its continuation run on the main
        // looper.
        Thread.sleep(200)
        idleUntil { true }
        assertTrue(vm.demo)
        // The demo's data, not the late login's, must remain.
        assertEquals("Александр", vm.data!!.getString("name"))
        assertFalse(vm.busy)
        assertNull(vm.token)
        assertFalse(CustomerSignIn.hasSaved())
        // CustomerSignIn's own checks: a non-current attempt neither saves nor refreshes nor restores.
        assertFalse(CustomerSignIn.saveAfterAccount(context, "+79990001122", PASSWORD, "stale-token", JSONObject()) { false })
        assertFalse(CustomerSignIn.hasSaved())
        // A token with no saved session behind it gives null.
        assertNull(CustomerSignIn.current("stale-token"))
        CustomerSignIn.saveAfterAccount(context, "+79990001122", PASSWORD, "late-token", JSONObject().put("name", "Иван")) { true }
        // A stale refresh must leave the data saved just before unchanged.
        CustomerSignIn.refreshAfterAccount(context, "late-token", JSONObject().put("name", "Пётр")) { false }
        assertEquals("Иван", CustomerSignIn.restore()!!.getJSONObject("data").getString("name"))
        // With a stale check, restore returns null even though a session is saved.
        assertNull(runBlocking { CustomerSignIn.restore(context) { false } })
    }
}
