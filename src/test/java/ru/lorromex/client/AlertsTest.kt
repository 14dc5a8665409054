/*
 * Robolectric tests of push alerts and maintenance reminders. They drive the app through the
 * compose rule, talk to StandIn.server as the backend, and call CustomerAlerts and a
 * CustomerMessagingService built by Robolectric directly. Scheduled work is inspected through
 * WorkManager's test driver, which needs initWork first. Tests share the "customer_notifications"
 * preferences, the shadow NotificationManager, StandIn.server, and the global customerApiOverride.
 * A test that changes the server or the override puts it back in a finally block.
 */
package ru.lorromex.client

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import androidx.test.platform.app.InstrumentationRegistry
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf

/**
 * AndroidViewModelFactory keeps the Application of the first test that made a view model in a
 * static field, so a later test's CustomerState would use that test's preferences (a saved
 * sign-in, alerts state) instead of its own: tests that start the app forget it before and after.
 */

/** Push alerts and maintenance reminders. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the sandbox AppStartTest runs in, so the JVM starts one stand-in server
class AlertsTest {
    @get:Rule val compose = AppComposeRule()
    @Before @After fun freshFactory() = forgetViewModelFactory()
    /**
     * JUnit makes a new instance per test, so each test draws its own number: "+7 9" followed by
     * nine random digits.
     */
    private val phone = "+7 9" + (1..9).joinToString("") { Random.nextInt(10).toString() }
    /**
     * These are getters, so each use reads the current notifications, preferences and manager.
     * service builds and creates a new CustomerMessagingService on every access.
     */
    private val manager get() = context.getSystemService(NotificationManager::class.java)
    private val shown get() = shadowOf(manager).allNotifications
    /**
     * This is the preference file whose keys (permission_asked, subscription, token_dirty,
     * push_synced_at) the tests read and set around CustomerAlerts calls.
     */
    private val prefs get() = context.getSharedPreferences("customer_notifications", 0)
    private val service get() = Robolectric.buildService(CustomerMessagingService::class.java).create().get()
    private fun grant() = shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    /**
     * .get() blocks on the future and returns every WorkInfo under that unique name, which is an
     * empty list when nothing was enqueued.
     */
    private fun works(name: String) = WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get()

    /** A customer signed up and kept on this device, through the app's own CustomerState. */
    private fun signedUp(): CustomerState {
        // StandIn.server is evaluated only for its side effect, before register sends the sign-up.
        StandIn.server
        val state = CustomerState(context as Application)
        state.register("Иван", phone, "долгий пароль 1", true)
        // Polls at most 1500 times, about 15 seconds. Each turn idles the main looper, so results
        // posted to the main thread are delivered, and then sleeps 10ms. Once data is set, the
        // remaining turns do nothing.
        repeat(1500) { if (state.data == null) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) } }
        assertTrue(state.error.orEmpty(), state.data != null)
        return state
    }

    /**
     * SynchronousExecutor runs work on the calling thread. This must come before any
     * WorkManager.getInstance in the test.
     */
    private fun initWork() = WorkManagerTestInitHelper.initializeTestWorkManager(context,
        androidx.work.Configuration.Builder().setExecutor(androidx.work.testing.SynchronousExecutor()).build())

    /** Android's permission dialog, answered; Android 13+ reports notifications off while it is refused. */
    private fun answerPermission(scenario: ActivityScenario<MainActivity>, granted: Boolean) {
        // Waits up to 5 seconds until the activity has requested a permission at all.
        compose.waitUntil(5_000) { var asked = false; scenario.onActivity { asked = shadowOf(it).lastRequestedPermission != null }; asked }
        // A refusal is shown by switching notifications off in the shadow manager, which is how
        // Android 13+ reports a refused permission.
        if (granted) grant() else shadowOf(manager).setNotificationsEnabled(false)
        scenario.onActivity {
            val request = shadowOf(it).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
            // The answer goes straight to the activity's callback with the request code it asked
            // with.
            it.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                intArrayOf(if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED))
        }
        compose.waitForIdle()
    }

    @Test
    fun alertsAskedForAfterSignUpShowAServiceMessageWhoseTapOpensTheChatAndARefusalIsShown() {
        val scenario = startApp()
        compose.signUp(phone)
        // The device is registered as the session begins, before any return to the front.
        compose.waitUntil(5_000) { StandIn.server.deliver(phone, mapOf("notification_id" to "1")).isNotEmpty() }
        answerPermission(scenario, granted = true)
        // The app records that it has asked, so it will not ask this account again.
        assertTrue(prefs.getBoolean("permission_asked", false))
        compose.click("Настройки")
        compose.waitText("Уведомления подключены")
        // onNode expects exactly one toggleable node on the settings screen; a second switch would
        // fail performClick.
        val toggle = compose.onNode(isToggleable())
        toggle.performClick()
        compose.waitText("Уведомления отключены на этом устройстве")
        // After switching off, the server must stop delivering to this phone, so deliver returns
        // an empty list.
        compose.waitUntil(5_000) { StandIn.server.deliver(phone, mapOf("notification_id" to "1")).isEmpty() }
        toggle.performClick()
        compose.waitText("Уведомления подключены")
        StandIn.server.serviceSays(phone, "Машина готова, можно забирать")
        // single() also asserts that exactly one delivery exists for the chat category.
        val data = StandIn.server.deliver(phone, mapOf("category" to "chat")).single()
        service.onMessageReceived(RemoteMessage(data))
        val notification = shown.single()
        assertEquals(CustomerAlerts.CHANNEL, notification.channelId)
        assertEquals("Новое сообщение автосервиса", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // The saved intent of the notification's PendingIntent is what a tap would launch. The
        // first app is closed before it is launched, so the tap starts a new activity.
        val tap = shadowOf(notification.contentIntent).savedIntent
        scenario.close()
        val opened = launchApp(tap)
        compose.waitText("Машина готова, можно забирать")
        compose.click("Назад")
        compose.click("Настройки")
        compose.click("Выйти")
        opened.close()
        // Another account on a device where the app has not asked yet: the answer is no.
        prefs.edit().remove("permission_asked").commit()
        // With the flag removed and the permission denied, the next sign-up asks again, and the
        // answer is no.
        shadowOf(context as Application).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val other = startApp()
        compose.signUp("+7 9" + (1..9).joinToString("") { Random.nextInt(10).toString() })
        answerPermission(other, granted = false)
        compose.click("Настройки")
        compose.waitText("Разрешите показ уведомлений в настройках Android")
    }

    @Test
    fun eachNotificationTargetOpensItsScreenAndOthersAreIgnored() {
        val scenario = startApp()
        compose.click("Войти в демо-режиме")
        // Simulates a notification tap while the app is running: a copy of the current intent with
        // customer_target set is delivered through onNewIntent.
        fun tap(target: String) = scenario.onActivity {
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(it.intent).putExtra("customer_target", target))
        }
        listOf("notifications" to "Заявки, сообщения и напоминания", "wash-chat:1" to "Чат с автомойкой",
            "rental:2" to "Автомобиль в аренду", "tow-chat:12" to "Ваша эвакуация №12").forEach { (target, title) ->
            tap(target)
            compose.waitText(title)
        }
        // "settings" is not a target that is acted on, so the last opened screen, the tow chat for
        // request 12, must still be showing.
        tap("settings")
        compose.waitForIdle()
        assertTrue(compose.texts().contains("Ваша эвакуация №12"))
    }

    @Test
    fun aReminderIsScheduledFromThePayloadAndShownWhenDue() {
        grant()
        initWork()
        // The due date is tomorrow, so the work for customer 7 and reminder 3 is enqueued under
        // "customer-reminder-7-3" with a delay and shows nothing yet.
        CustomerAlerts.sync(context, reminders(7, JSONObject().put("id", 3).put("due_on", java.time.LocalDate.now().plusDays(1).toString())))
        assertTrue(shown.isEmpty())
        // setInitialDelayMet runs the work at once on the synchronous executor, after which the
        // notification exists under id 100_003.
        WorkManagerTestInitHelper.getTestDriver(context)!!.setInitialDelayMet(works("customer-reminder-7-3").single().id)
        assertEquals(WorkInfo.State.SUCCEEDED, works("customer-reminder-7-3").single().state)
        assertEquals("ПОЕДЕТ · Авто", shadowOf(manager).getNotification(100_003).extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    }

    /**
     * Builds the payload shape that sync reads: customer_id plus a reminders array.
     */
    private fun reminders(customer: Int, vararg rows: JSONObject) =
        JSONObject().put("customer_id", customer).put("reminders", JSONArray(rows.toList()))

    private fun waitFinished(name: String): WorkInfo {
        // Polls every 10ms, at most 1000 times. It also accepts ENQUEUED after at least one
        // attempt, because Result.retry puts the work back in the queue rather than finishing it.
        repeat(1000) { works(name).single().takeIf { it.state.isFinished || it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount > 0 }?.let { return it }; Thread.sleep(10) }
        error("$name did not run")
    }

    @Test
    fun aNewTokenRegistersAgainThroughTheWorkerAndRetriesWhilePushIsNotConfigured() {
        initWork()
        val state = signedUp()
        val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
        // onNewToken enqueues the unique "customer-push-token-sync" work. setAllConstraintsMet
        // then lets it run, and it goes through CustomerPushTokenWorker with the saved sign-in.
        service.onNewToken("fresh")
        driver.setAllConstraintsMet(works("customer-push-token-sync").single().id)
        assertEquals(WorkInfo.State.SUCCEEDED, waitFinished("customer-push-token-sync").state)
        assertFalse(CustomerAlerts.needsSync(context))
        // Still exactly one delivery target for this phone after the token changed.
        assertEquals(1, StandIn.server.deliver(phone, mapOf("notification_id" to "1")).size)
        // With push unconfigured, registration returns false and the worker asks for a retry:
        // ENQUEUED with runAttemptCount 1.
        StandIn.server.pushConfigured = false
        try {
            service.onNewToken("fresher")
            driver.setAllConstraintsMet(works("customer-push-token-sync").single().id)
            val retried = waitFinished("customer-push-token-sync")
            assertEquals(WorkInfo.State.ENQUEUED, retried.state)
            assertEquals(1, retried.runAttemptCount)
            state.ensureAlerts()
            // ensureAlerts sets alertsStatus asynchronously, so this waits until it is non-empty,
            // up to about 5 seconds.
            repeat(500) { if (state.alertsStatus.isEmpty()) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) } }
            assertEquals("Подключение повторится автоматически", state.alertsStatus)
        } finally { StandIn.server.pushConfigured = true }
    }

    @Test
    fun receiveShowsOnlyThisDevicesSubscriptionWithTheTargetShowAllows() {
        grant()
        CustomerAlerts.activate(context, "dev-1", "sub-1")
        val base = mapOf("event" to "customer_update", "device_id" to "dev-1", "subscription_id" to "sub-1")
        // Messages 0 to 2 each break one filter (device_id, subscription_id or event). Only
        // message 3 matches, so the only notification is number 3.
        listOf(base + ("device_id" to "dev-2"), base + ("subscription_id" to "sub-2"), base + ("event" to "other"), base)
            .forEachIndexed { n, data -> CustomerAlerts.receive(context, data + ("notification_id" to "$n")) }
        assertEquals(1, shown.size)
        assertTrue(shadowOf(manager).getNotification(3) != null)
        fun target(id: Int, category: String, target: String): String? {
            CustomerAlerts.receive(context, base + mapOf("notification_id" to "$id", "category" to category, "target" to target))
            return shadowOf(shadowOf(manager).getNotification(id).contentIntent).savedIntent.getStringExtra("customer_target")
        }
        // The category decides what targets are kept. partner_chat keeps a wash-chat target and
        // tow_chat keeps a tow-chat target. chat replaces "settings" with "chat", and update
        // replaces "wash-chat:0" with "notifications".
        assertEquals("wash-chat:4", target(10, "partner_chat", "wash-chat:4"))
        assertEquals("tow-chat:9", target(11, "tow_chat", "tow-chat:9"))
        assertEquals("chat", target(12, "chat", "settings"))
        assertEquals("notifications", target(13, "update", "wash-chat:0"))
        assertEquals("Новое сообщение водителя эвакуатора", shadowOf(manager).getNotification(11).extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        CustomerAlerts.setEnabled(context, false)
        // Once alerts are disabled, a matching message is dropped.
        CustomerAlerts.receive(context, base + ("notification_id" to "20"))
        assertEquals(null, shadowOf(manager).getNotification(20))
    }

    @Test
    fun syncSchedulesDatedAndDueRemindersOnceAndCancelsCompletedOnes() {
        initWork()
        val date = java.time.LocalDate.now().plusDays(3)
        val dated = JSONObject().put("id", 1).put("due_on", date.toString())
        // Reminder 1 has a date and reminder 2 is due. Reminder 3 has neither, and reminder 4 has
        // a date that cannot be parsed, so only 1 and 2 may be scheduled.
        val payload = reminders(8, dated, JSONObject().put("id", 2).put("due", true), JSONObject().put("id", 3), JSONObject().put("id", 4).put("due_on", "скоро"))
        CustomerAlerts.sync(context, payload)
        val first = works("customer-reminder-8-1").single()
        // The expected fire time is 09:00 in Asia/Tomsk on the due date, checked with a one-minute
        // tolerance.
        val nine = date.atTime(9, 0).atZone(java.time.ZoneId.of("Asia/Tomsk")).toInstant().toEpochMilli()
        assertEquals((nine - System.currentTimeMillis()).toDouble(), first.initialDelayMillis.toDouble(), 60_000.0)
        assertEquals(1, works("customer-reminder-8-2").size)
        assertTrue(works("customer-reminder-8-3").isEmpty() && works("customer-reminder-8-4").isEmpty())
        val due = works("customer-reminder-8-2").single().id
        CustomerAlerts.sync(context, payload)
        // A second sync with the same payload keeps both enqueued works, so their ids stay the
        // same.
        assertEquals(listOf(first.id, due), listOf(works("customer-reminder-8-1").single().id, works("customer-reminder-8-2").single().id))
        // The same reminder marked completed cancels its pending work.
        CustomerAlerts.sync(context, reminders(8, dated.put("completed", true)))
        assertEquals(WorkInfo.State.CANCELLED, works("customer-reminder-8-1").single().state)
    }

    @Test
    fun needsSyncWhenTheTokenIsDirtyOrTheLastSyncIsOverSixHoursOld() {
        // Fresh preferences need a sync. The next lines show that a clean token synced 5 hours ago
        // does not, one synced 7 hours ago does, and tokenChanged forces a sync even right after
        // one.
        assertTrue(CustomerAlerts.needsSync(context))
        val hour = 3_600_000L
        prefs.edit().putBoolean("token_dirty", false).putLong("push_synced_at", System.currentTimeMillis() - 5 * hour).commit()
        assertFalse(CustomerAlerts.needsSync(context))
        prefs.edit().putLong("push_synced_at", System.currentTimeMillis() - 7 * hour).commit()
        assertTrue(CustomerAlerts.needsSync(context))
        prefs.edit().putLong("push_synced_at", System.currentTimeMillis()).commit()
        CustomerAlerts.tokenChanged(context)
        assertTrue(CustomerAlerts.needsSync(context))
    }

    @Test
    fun signOutClearsSubscriptionAndRemindersButKeepsTheDeviceIdentity() {
        grant()
        initWork()
        val device = CustomerAlerts.deviceId(context)
        val secret = CustomerAlerts.deviceSecret(context)
        CustomerAlerts.markPermissionAsked(context)
        CustomerAlerts.activate(context, device, "sub-1")
        CustomerAlerts.sync(context, reminders(9, JSONObject().put("id", 1).put("due_on", "2999-01-01")))
        val generation = CustomerAlerts.generation(context)
        CustomerAlerts.clear(context)
        // clear keeps the device id and secret. It raises the generation by exactly 1, keeps the
        // asked and enabled flags, and ends the sign-in.
        assertEquals(listOf(device, secret), listOf(CustomerAlerts.deviceId(context), CustomerAlerts.deviceSecret(context)))
        assertEquals(generation + 1, CustomerAlerts.generation(context))
        assertTrue(CustomerAlerts.permissionAsked(context) && CustomerAlerts.enabled(context) && !CustomerAlerts.signedIn(context))
        assertEquals(WorkInfo.State.CANCELLED, works("customer-reminder-9-1").single().state)
        CustomerAlerts.sync(context, JSONObject())
        // Even after a following sync with an empty payload, a message for the old subscription is
        // not shown.
        CustomerAlerts.receive(context, mapOf("event" to "customer_update", "device_id" to device, "subscription_id" to "sub-1", "notification_id" to "1"))
        assertTrue(shown.isEmpty())
    }

    @Test
    fun systemAllowedFollowsAndroidsSwitchAndTheChannelImportance() {
        assertTrue(CustomerAlerts.systemAllowed(context))
        manager.createNotificationChannel(NotificationChannel(CustomerAlerts.CHANNEL, "x", NotificationManager.IMPORTANCE_NONE))
        assertFalse(CustomerAlerts.systemAllowed(context))
        // The channel is deleted first, so the next check depends only on the global switch.
        manager.deleteNotificationChannel(CustomerAlerts.CHANNEL)
        shadowOf(manager).setNotificationsEnabled(false)
        assertFalse(CustomerAlerts.systemAllowed(context))
    }

    @Test
    fun aRegisterOverlappedBySignOutAndSignInIsDropped() {
        var signOutMeanwhile = false
        // customerApiOverride answers every API call in this test. The config path returns
        // PUSH_CONFIG. Any other path returns this device and "sub-false" or "sub-true", depending
        // on the flag.
        customerApiOverride = { path, _, _, _ ->
            if (path == "customer/push/config") JSONObject(PUSH_CONFIG)
            else {
                // The clear and sync inside the request play out a sign-out and a new sign-in
                // while register is still waiting for the server.
                if (signOutMeanwhile) { CustomerAlerts.clear(context); CustomerAlerts.sync(context, JSONObject()) }
                JSONObject().put("device_id", CustomerAlerts.deviceId(context)).put("subscription_id", "sub-$signOutMeanwhile")
            }
        }
        try {
            initWork()
            CustomerAlerts.sync(context, JSONObject())
            assertTrue(runBlocking { CustomerAlerts.register(context, "token") })
            assertEquals("sub-false", prefs.getString("subscription", null))
            signOutMeanwhile = true
            // Because the sign-in changed during the request, register returns false and saves no
            // subscription.
            assertFalse(runBlocking { CustomerAlerts.register(context, "token") })
            assertEquals(null, prefs.getString("subscription", null))
        } finally { customerApiOverride = null }
    }

    @Test
    fun restartRestoresTheSavedFirebaseConfigForASignedInUser() {
        // Auto-init is switched on first, so the assertion below shows that onCreate itself turned
        // it off.
        if (com.google.firebase.FirebaseApp.getApps(context).isNotEmpty()) FirebaseMessaging.getInstance().setAutoInitEnabled(true)
        // Stores a signed-in user with alerts disabled and the nested config object, which is what
        // the restart reads back.
        prefs.edit().putBoolean("signed_in", true).putBoolean("enabled", false).putString("firebase_config", JSONObject(PUSH_CONFIG).getJSONObject("config").toString()).commit()
        (context as CustomerApplication).onCreate()
        assertFalse(FirebaseMessaging.getInstance().isAutoInitEnabled)
    }
}

/**
 * The push config reply: the configured flag and a nested config object with four fields. The
 * restart test stores only the nested object.
 */
private const val PUSH_CONFIG = """{"configured":true,"config":{"application_id":"1:1:android:1","api_key":"k","project_id":"p","sender_id":"1"}}"""
