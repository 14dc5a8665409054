/*
 * Checks the rules under the feature screens without a server: demoFeature applying each demo
 * write to the data demo() builds, demoDetail building and keeping request details, and
 * geoRouteLoad turning geocode and route answers, failures and cancellation into its four Compose
 * states. The last test runs the full app, signs up, logs the token out behind the app's back and
 * expects the app to fall back to the sign-in screen.
 */
package ru.lorromex.client

import androidx.compose.runtime.mutableStateOf
import java.util.concurrent.CancellationException
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import ru.lorromex.ui.geoRouteLoad

/** The rules the feature screens rest on: demo writes and details, the route summary, a refused token. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FeatureRulesTest {
    @get:Rule val compose = AppComposeRule()

    /**
     * Runs both before and after each test, so neither this class's activity test nor one in
     * another class gets a factory holding an Application from earlier.
     */
    @Before @After fun forget() = forgetViewModelFactory()

    /**
     * Fresh demo data with the feature rows added on each call, so writes in one test never reach
     * another.
     */
    private fun demo() = demoData().also(::addDemoFeatures)

    @Test
    fun demoFeatureAppliesEachWritePath() {
        val data = demo()
        val slot = data.rows("slots")[1]
        // Slot id 2 is the second slot row; the new booking takes its starts_at as preferred_at.
        demoFeature(data, "bookings", JSONObject().put("slot_id", 2).put("vehicle_id", 1), "POST")
        demoFeature(data, "tow", JSONObject().put("origin", "А").put("destination", "Б"), "POST")
        // New requests go in at the front: the tow, added last as 103, comes first, and the
        // booking, 102, follows; the demo already holds requests 100 and 101.
        val (tow, booking) = data.rows("requests")
        assertEquals(listOf(103, "tow", 102, "repair", "new"), listOf(tow.getInt("id"), tow.getString("kind"), booking.getInt("id"), booking.getString("kind"), booking.getString("status")))
        assertEquals(slot.getString("starts_at"), booking.getString("preferred_at"))
        assertEquals(2, demoDetail(data, 102).getJSONObject("booking").getInt("id"))
        // Only the booking carries preferred_at; the tow has none.
        assertFalse(tow.has("preferred_at"))

        demoFeature(data, "requests/100/messages", JSONObject().put("body", "Когда?"), "POST")
        demoFeature(data, "requests/100/attachments", JSONObject().put("name", "a.pdf").put("mime", "application/pdf"), "POST")
        // Slot 99 matches no slot, so this reschedule leaves the request in_progress; the one with
        // slot 3 then moves it back to new at the time of slots[2].
        demoFeature(data, "requests/100/reschedule", JSONObject().put("slot_id", 99), "POST")
        val detail = demoDetail(data, 100)
        // The customer's message is appended as id 2, after the demo's first message.
        assertEquals(listOf(2, "customer", "Когда?"), detail.rows("messages")[1].let { listOf(it.getInt("id"), it.getString("sender_kind"), it.getString("body")) })
        assertTrue(detail.rows("attachments")[1].getString("id").startsWith("demo-"))
        assertEquals("in_progress", detail.getJSONObject("request").getString("status"))
        demoFeature(data, "requests/100/reschedule", JSONObject().put("slot_id", 3), "POST")
        val moved = data.rows("requests").first { it.getInt("id") == 100 }
        assertEquals(listOf("new", data.rows("slots")[2].getString("starts_at")), listOf(moved.getString("status"), moved.getString("preferred_at")))

        demoFeature(data, "estimates/1000", JSONObject().put("decision", "approved"), "POST")
        assertEquals("approved", demoDetail(data, 100).rows("estimates")[0].getString("status"))
        demoFeature(data, "notifications/2", JSONObject().put("read", true), "POST")
        // After the writes to notifications 2 and 42, the three read flags are false, true, true.
        demoFeature(data, "notifications/42", JSONObject().put("read", true), "POST")
        assertEquals(listOf(false, true, true), data.rows("notifications").map { it.getBoolean("read") })
        demoFeature(data, "expenses", JSONObject().put("title", "Мойка").put("amount_kopecks", 50000), "POST")
        // The new expense is appended with id 2.
        assertEquals(2, data.rows("expenses")[1].getInt("id"))
        demoFeature(data, "vehicles/1/shares", JSONObject().put("phone", "+79990001122"), "POST")
        demoFeature(data, "vehicles/1/shares", JSONObject().put("phone", "+79990003344"), "POST")
        // Shares get ids 1 and 2 in order; deleting share 1 leaves only the second phone, on
        // vehicle 1.
        demoFeature(data, "vehicles/1/shares/1", JSONObject(), "DELETE")
        assertEquals(listOf("2:1:+79990003344"), data.rows("shares").map { "${it.getInt("id")}:${it.getInt("vehicle_id")}:${it.getString("phone")}" })
    }

    @Test
    fun demoDetailIsStoredReadsTheRequestAndTracksOnlyTheTow() {
        val data = demo()
        // Id 7 matches no request, so demoDetail makes an empty detail (empty stage, no events,
        // empty request object) and stores it: the second call returns the same object.
        val made = demoDetail(data, 7)
        assertSame(made, demoDetail(data, 7))
        assertEquals(listOf("", 0, 0), listOf(made.getJSONObject("progress").getString("stage"), made.getJSONArray("events").length(), made.getJSONObject("request").length()))
        data.rows("requests")[0].put("status", "done")
        // The detail of 100 reads the request row as it is now, so a status change made in the
        // list shows up there.
        assertEquals("done", demoDetail(data, 100).getJSONObject("request").getString("status"))
        assertFalse(demoDetail(data, 100).has("tracking"))
        // Only request 101, the tow, gets tracking and origin coordinates.
        val tow = demoDetail(data, 101)
        assertEquals("Алексей", tow.getJSONObject("tracking").getString("name"))
        assertEquals(56.4846, tow.getJSONObject("origin").getDouble("latitude"), 0.0)
    }

    @Test
    fun geoRouteLoadSummarisesTheRouteAndReportsFailures() {
        val asked = mutableListOf<String>()
        // route builds a fake call that records each path without its query and answers geocode
        // paths with the given items and any other path with route().
        fun route(geocode: JSONArray, route: () -> JSONObject): suspend (String, JSONObject?) -> JSONObject = { path, _ ->
            asked += path.substringBefore('?')
            if (path.startsWith("geo/geocode")) JSONObject().put("items", geocode) else route()
        }
        val place = JSONArray().put(JSONObject().put("latitude", 56.5).put("longitude", 85.0))
        val line = JSONArray().put(JSONArray().put(JSONArray().put(84.9).put(56.4)))
        val busy = mutableStateOf(true)
        val points = mutableStateOf<JSONObject?>(null)
        val lines = mutableStateOf(JSONArray())
        val info = mutableStateOf("")
        suspend fun load(origin: JSONObject?, call: suspend (String, JSONObject?) -> JSONObject) =
            geoRouteLoad(origin, "Ленина, 1", "Нахимова, 8", call, busy, points, lines, info)

        // With origin coordinates given, only the destination is geocoded, so the calls are one
        // geocode and one route. 12345 m shows as 12,3 or 12.3 km depending on locale, and 1501 s,
        // just over 25 minutes, as ≈ 26 min, so minutes round up.
        runBlocking { load(JSONObject().put("latitude", 56.4).put("longitude", 84.9), route(place) { JSONObject().put("lines", line).put("distance_m", 12345).put("duration_s", 1501) }) }
        assertTrue(info.value, Regex("12[.,]3 км · ≈ 26 мин").matches(info.value))
        assertEquals(listOf("geo/geocode", "geo/route"), asked)
        assertEquals(56.5, points.value!!.getJSONObject("b").getDouble("latitude"), 0.0)
        assertEquals(line.toString(), lines.value.toString())
        assertFalse(busy.value)

        points.value = null
        // With no origin, the origin address is geocoded; an empty answer stops before the route
        // call, whose fail() would otherwise end the test.
        runBlocking { load(null, route(JSONArray()) { fail(); JSONObject() }) }
        assertEquals("Не удалось определить адрес: Ленина, 1", info.value)
        // An ApiError's message becomes the info text, and no points are set.
        runBlocking { load(null, route(place) { throw ApiError(422, "Проверьте заполненные поля и выбранное время.") }) }
        assertEquals("Проверьте заполненные поля и выбранное время.", info.value)
        assertNull(points.value)
        try {
            // Cancellation is not turned into an info message: it reaches the caller, and busy is
            // still cleared, as checked below.
            runBlocking { load(null, route(place) { throw CancellationException() }) }
            fail()
        } catch (_: CancellationException) {
        }
        assertFalse(busy.value)
    }

    @Test
    fun aRefusedTokenWithoutSavedPasswordSignsOut() {
        // use closes the scenario when the block ends.
        startApp().use { scenario ->
            compose.click("Оставаться в системе")
            compose.signUp(FeatureSteps.newPhone())
            // Logs the token out directly through rawApi, so the app still holds a token the
            // server now refuses.
            runBlocking { rawApi("customer/auth/logout", scenario.customer().token, "POST") }
            compose.click("Записаться на сервис")
            // Instead of the booking screen, the app shows the sign-in-again notice and the
            // sign-in screen with its demo button.
            compose.waitText("Войдите снова, чтобы продолжить"); compose.waitText("Войти в демо-режиме")
            assertFalse(CustomerSignIn.hasSaved())
        }
    }
}
