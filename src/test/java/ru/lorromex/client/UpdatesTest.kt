/*
 * Tests the app's self-update. This covers AppUpdateWorker runs against the release published on
 * StandIn.server, the settings dialog that schedules or cancels the periodic check, the
 * install-result broadcast, and UpdateActivity. The pieces share state through the
 * "app-updates-v1" preferences (status, ready, session, pending_action), unique WorkManager works
 * and the AppUpdates.NOTICE notification, so the tests assert on those. Each test ends by
 * republishing release 25 "0.9.9", so a newer release published by one test does not carry into
 * the next; the view-model factory is dropped before and after each test.
 */
package ru.lorromex.client

import android.Manifest
import android.app.AlertDialog
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.provider.Settings
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.json.JSONException
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowSigningInfo
import ru.lorromex.ui.AppUpdateWorker
import ru.lorromex.ui.AppUpdates
import ru.lorromex.ui.UpdateActivity

/** The app's self-update. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the sandbox AppStartTest runs in, so the JVM starts one stand-in server
class UpdatesTest {
    @get:Rule val compose = AppComposeRule()
    /**
     * Read fresh on every access, so values written by the code under test are seen.
     */
    private val prefs get() = context.getSharedPreferences("app-updates-v1", 0)
    private val manager get() = context.getSystemService(NotificationManager::class.java)
    /**
     * Fetches the WorkInfos under one unique name synchronously, blocking on the future.
     */
    private fun works(name: String) = WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Before fun freshFactory() = forgetViewModelFactory()
    /**
     * Tests publish 26 "1.0.0" on the shared server; this puts the release back.
     */
    @After fun ownRelease() { StandIn.server.publishRelease(25, "0.9.9"); forgetViewModelFactory() }

    /**
     * SynchronousExecutor runs WorkManager's internal tasks on the calling thread, so enqueues are
     * visible at once in tests that do not start the app.
     */
    private fun initWork() = WorkManagerTestInitHelper.initializeTestWorkManager(context,
        androidx.work.Configuration.Builder().setExecutor(androidx.work.testing.SynchronousExecutor()).build())

    /**
     * Sets the connected network type that the worker checks when it decides between downloading
     * now and waiting for Wi-Fi.
     */
    private fun network(type: Int) = shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED))

    /**
     * Runs one AppUpdateWorker directly, outside WorkManager scheduling, and returns its Result.
     */
    private fun runWorker(): ListenableWorker.Result = runBlocking { TestListenableWorkerBuilder<AppUpdateWorker>(context).build().doWork() }

    /**
     * The latest dialog plus its custom layout. Children are read by index: text at 0 and the
     * switches at 1 and 2.
     */
    private fun dialog(): Pair<AlertDialog, LinearLayout> =
        ShadowAlertDialog.getLatestAlertDialog().let { it to shadowOf(it).view as LinearLayout }

    @Test
    fun checkNowFromTheSettingsDialogEndsUpToDate() {
        startApp()
        // Starting the app alone enqueues the periodic "app-updates" work.
        assertEquals(WorkInfo.State.ENQUEUED, works("app-updates").single().state)
        compose.click("Войти в демо-режиме")
        compose.click("Настройки")
        compose.click("Обновления приложения")
        val (shown, box) = dialog()
        (box.getChildAt(2) as Switch).isChecked = false
        assertEquals(NetworkType.CONNECTED, works("app-updates").single().constraints.requiredNetworkType)
        (box.getChildAt(1) as Switch).isChecked = false
        assertEquals(WorkInfo.State.CANCELLED, works("app-updates").single().state)
        (box.getChildAt(1) as Switch).isChecked = true
        assertTrue(works("app-updates").any { it.state == WorkInfo.State.ENQUEUED })
        shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val check = works("app-update-check").single()
        // The test driver marks the one-off check's constraints as met, so it runs now.
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(check.id)
        compose.waitUntil(10_000) { works("app-update-check").single().state.isFinished }
        assertEquals(WorkInfo.State.SUCCEEDED, works("app-update-check").single().state)
        compose.click("Обновления приложения")
        val (again, text) = dialog()
        // Reopened after the check, the dialog's first text reports the installed version as
        // current.
        assertEquals("Установлена актуальная версия", (text.getChildAt(0) as TextView).text.toString())
        // The neutral button opens UpdateActivity.
        again.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        idle()
        val started = shadowOf(context as Application).nextStartedActivity
        assertEquals(UpdateActivity::class.java.name, started.component?.className)
    }

    @Test
    fun validateFeedAcceptsOnlyTheUpdateHostsApkWithWellFormedHashesAndSizes() {
        // 64 lowercase hex characters, the only hash form accepted.
        val hash = "ab".repeat(32)
        fun feed(vararg changes: Pair<String, Any>) = JSONObject().put("package_name", "ru.lorromex.client").put("version_code", 26)
            .put("size_bytes", 4096).put("sha256", hash).put("certificate_sha256", hash)
            .put("url", "https://updates-host.example/apps/lorromex-client-1.0.0.apk").apply { changes.forEach { (k, v) -> put(k, v) } }
        // Accepted: sizes from 1024 up to 629,145,600 bytes inclusive (600 × 1,048,576), an
        // explicit port 443, and underscore, hyphen and digits in the file name.
        listOf(feed(), feed("size_bytes" to 1024), feed("size_bytes" to 629_145_600), feed("url" to "https://updates-host.example:443/apps/a_b-1.apk"))
            .forEach { AppUpdates.validateFeed(it, "ru.lorromex.client") }
        // Each change alone must throw IllegalArgumentException: other package, version 0, one
        // byte past either size bound, an uppercase or 63-character hash, a malformed certificate
        // hash, http, another host or port, user info, query, fragment, a nested path, or a
        // non-.apk file.
        listOf("package_name" to "ru.other", "version_code" to 0, "size_bytes" to 1023, "size_bytes" to 629_145_601,
            "sha256" to hash.uppercase(), "sha256" to hash.drop(1), "certificate_sha256" to "x",
            "url" to "http://updates-host.example/apps/a.apk", "url" to "https://other.example/apps/a.apk",
            "url" to "https://updates-host.example:8443/apps/a.apk", "url" to "https://me@updates-host.example/apps/a.apk",
            "url" to "https://updates-host.example/apps/a.apk?x=1", "url" to "https://updates-host.example/apps/a.apk#x",
            "url" to "https://updates-host.example/apps/a/b.apk", "url" to "https://updates-host.example/apps/a.zip",
        ).forEach { change -> assertThrows(change.toString(), IllegalArgumentException::class.java) { AppUpdates.validateFeed(feed(change), "ru.lorromex.client") } }
        // A missing field fails in the JSON getter as JSONException, not IllegalArgumentException.
        assertThrows(JSONException::class.java) { AppUpdates.validateFeed(feed().apply { remove("sha256") }, "ru.lorromex.client") }
    }

    @Test
    fun aNewerReleaseOnAMeteredNetworkWaitsForWifiAndAnInvalidFeedFails() {
        initWork()
        network(ConnectivityManager.TYPE_MOBILE)
        StandIn.server.publishRelease(26, "1.0.0")
        // On a mobile network the run still succeeds, but it defers the download to
        // "app-update-wifi", which needs an unmetered network.
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertEquals("Новая версия загрузится по Wi-Fi", prefs.getString("status", null))
        assertEquals(NetworkType.UNMETERED, works("app-update-wifi").single().constraints.requiredNetworkType)
        StandIn.server.publishRelease(26, "1.0.0", apk = ByteArray(100))
        // A 100-byte APK makes the run fail and leaves the failed-check status.
        assertEquals(ListenableWorker.Result.failure(), runWorker())
        assertEquals("Обновление не прошло проверку", prefs.getString("status", null))
    }

    @Test
    fun aDownloadCutShortResumesAndIsVerifiedOfferedAndInstalledFromTheUpdateScreen() {
        initWork()
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        network(ConnectivityManager.TYPE_WIFI)
        // 8192 bytes in a position-dependent pattern, so the resumed file matches only if every
        // byte lands in place.
        val apk = ByteArray(8192) { (it * 7).toByte() }
        val signer = Signature(ByteArray(64) { it.toByte() })
        // The certificate hash is the lowercase hex SHA-256 of the signer's bytes, the form
        // validateFeed requires.
        StandIn.server.publishRelease(26, "1.0.0", apk, MessageDigest.getInstance("SHA-256").digest(signer.toByteArray()).joinToString("") { "%02x".format(it) })
        val part = File(context.cacheDir, "verified-update.part")
        val file = File(context.cacheDir, "verified-update.apk")
        val signing = Shadow.newInstanceOf(SigningInfo::class.java).also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(signer)) }
        val packages = shadowOf(context.packageManager)
        packages.getInternalMutablePackageInfo(context.packageName).signingInfo = signing
        // The installed app and an archive at either the partial or the final path report the same
        // signer and version 26.
        listOf(part, file).forEach { packages.setPackageArchiveInfo(it.path, PackageInfo().apply { packageName = context.packageName; longVersionCode = 26; signingInfo = signing }) }
        StandIn.server.apkRequests.clear()
        StandIn.server.cutNextDownloadAfter = 3000
        // The download is cut after 3000 bytes. The worker asks for a retry and keeps those 3000
        // bytes in the .part file.
        assertEquals(ListenableWorker.Result.retry(), runWorker())
        assertEquals(3000L, part.length())
        assertEquals(ListenableWorker.Result.success(), runWorker())
        // The first request had no Range header; the second resumes from byte 3000.
        assertEquals(listOf("", "bytes=3000-"), StandIn.server.apkRequests)
        assertTrue(apk.contentEquals(file.readBytes()))
        assertEquals("Готова версия 1.0.0", prefs.getString("status", null))
        assertEquals("Обновление готово. Нажмите, чтобы разрешить установку.",
            shadowOf(manager).getNotification(AppUpdates.NOTICE).extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        packages.setCanRequestPackageInstalls(true)
        Robolectric.buildActivity(UpdateActivity::class.java).create()
        // Installer session creation completes asynchronously. This polls up to 1000 times, about
        // 10 s, for the session id to appear in prefs.
        repeat(1000) { if (!prefs.contains("session")) { idle(); Thread.sleep(10) } }
        val session = context.packageManager.packageInstaller.mySessions.single()
        // The stored session id matches the one session this app opened with PackageInstaller.
        assertEquals(prefs.getInt("session", -1), session.sessionId)
    }

    /**
     * Sends the result broadcast the installer would, then drains the looper so the receiver runs
     * before the caller asserts.
     */
    private fun installResult(session: Int, status: Int, action: Intent? = null) {
        context.sendBroadcast(Intent("ru.lorromex.client.UPDATE_RESULT").setPackage(context.packageName)
            .putExtra(PackageInstaller.EXTRA_SESSION_ID, session).putExtra(PackageInstaller.EXTRA_STATUS, status)
            .apply { action?.let { putExtra(Intent.EXTRA_INTENT, it) } })
        idle()
    }

    @Test
    fun theInstallResultIsHandledForTheStoredSessionOnly() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Session 5 is stored with an update ready.
        prefs.edit().putInt("session", 5).putString("ready", "{}").commit()
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // A result for another session changes nothing.
        installResult(6, PackageInstaller.STATUS_SUCCESS)
        // Pending user action keeps the session and the ready update. It stores the confirm intent
        // as an intent URI and posts a notice that opens it.
        installResult(5, PackageInstaller.STATUS_PENDING_USER_ACTION, confirm)
        assertEquals(listOf(5, true), listOf(prefs.getInt("session", -1), prefs.contains("ready")))
        assertEquals(confirm.toUri(Intent.URI_INTENT_SCHEME), prefs.getString("pending_action", null))
        val notice = shadowOf(manager).getNotification(AppUpdates.NOTICE)
        assertEquals("Подтвердите установку обновления", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(confirm.action, shadowOf(notice.contentIntent).savedIntent.action)
        // Failure clears the session and pending action but keeps the ready update for another
        // attempt.
        installResult(5, PackageInstaller.STATUS_FAILURE)
        assertEquals("Установка не завершена. Можно повторить позже.", prefs.getString("status", null))
        assertEquals(listOf(false, false, true), listOf(prefs.contains("session"), prefs.contains("pending_action"), prefs.contains("ready")))
        // With no stored session, even a success for 5 leaves the ready update in place.
        installResult(5, PackageInstaller.STATUS_SUCCESS)
        assertTrue(prefs.contains("ready"))
        prefs.edit().putInt("session", 7).commit()
        // Success for the stored session removes the ready update, the session and the notice.
        installResult(7, PackageInstaller.STATUS_SUCCESS)
        assertEquals(listOf(false, false), listOf(prefs.contains("ready"), prefs.contains("session")))
        assertEquals(null, shadowOf(manager).getNotification(AppUpdates.NOTICE))
    }

    @Test
    fun theUpdateScreenWithNothingPreparedChecksAndClosesAndAsksForInstallPermission() {
        initWork()
        shadowOf(context.packageManager).setCanRequestPackageInstalls(false)
        val screen = Robolectric.buildActivity(UpdateActivity::class.java).create().get()
        // Without install permission, accepting the dialog opens the unknown-sources settings
        // screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(screen).nextStartedActivityForResult.intent.action)
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        // With permission and nothing ready, the screen enqueues a check and finishes at once.
        val checking = Robolectric.buildActivity(UpdateActivity::class.java).create().get()
        assertTrue(checking.isFinishing)
        assertEquals(WorkInfo.State.ENQUEUED, works("app-update-check").single().state)
        assertEquals("Проверяем наличие обновления", prefs.getString("status", null))
    }
}
