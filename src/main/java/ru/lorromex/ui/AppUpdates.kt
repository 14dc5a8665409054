/*
 * Keeps the app updating itself from a JSON feed. setup registers activity callbacks that record
 * when the app was last used, then schedules a periodic AppUpdateWorker. check queues a single
 * run, and settings shows a dialog that edits the same preferences and reschedules. Feed entries
 * must pass validateFeed, and the cached APK must pass verify before install hands it to
 * PackageInstaller. All state lives in one private SharedPreferences file: the toggles, the status
 * text, the last-active time, the open session id and a stored pending action.
 */
package ru.lorromex.ui

import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.io.File
import java.lang.ref.WeakReference
import java.net.URI
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlin.sequences.generateSequence
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

object AppUpdates {
  /**
   * Serves as both the notification id and the request code of the default PendingIntent, so each
   * new notice replaces the previous one.
   */
  const val NOTICE = 970041
  internal val lock = Mutex()
  /**
   * Held weakly so a finished UpdateActivity can be collected; install only shows dialogs or
   * starts activities when this still resolves to a screen.
   */
  internal var activity = WeakReference<UpdateActivity>(null)
  /**
   * Prevents registering the lifecycle callbacks twice when setup runs repeatedly, as it does on
   * every settings switch change.
   */
  private var callbacks = false
  internal fun prefs(c: Context) = c.getSharedPreferences("app-updates-v1", Context.MODE_PRIVATE)
  private fun debug(c: Context) = (c.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
  /**
   * Automatic updates count as on when the key was never written.
   */
  fun enabled(c: Context) = prefs(c).getBoolean("automatic", true)
  fun setup(c: Context) {
    // Debuggable builds never register callbacks or schedule work.
    if (debug(c)) return
    if (!callbacks) {
      callbacks = true
      (c.applicationContext as android.app.Application).registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
        override fun onActivityStarted(activity: Activity) = markActive(activity)
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
        override fun onActivityResumed(activity: Activity) = markActive(activity)
        override fun onActivityPaused(activity: Activity) = Unit
        override fun onActivityStopped(activity: Activity) = Unit
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
        override fun onActivityDestroyed(activity: Activity) = Unit
      })
    }
    val work = WorkManager.getInstance(c)
    // With automatic updates off, the periodic job is cancelled, and `.let {}` turns the result
    // into Unit for the early return.
    if (!enabled(c)) return work.cancelUniqueWork("app-updates").let {}
    // UPDATE keeps the existing schedule but applies the new constraints, so toggling Wi-Fi does
    // not restart the 6-hour period; the first run waits 30 minutes.
    work.enqueueUniquePeriodicWork("app-updates", ExistingPeriodicWorkPolicy.UPDATE,
      PeriodicWorkRequestBuilder<AppUpdateWorker>(6, TimeUnit.HOURS).setInitialDelay(30, TimeUnit.MINUTES)
        .setConstraints(constraints(c)).build())
  }
  /**
   * The Wi-Fi-only setting, on by default, maps to an unmetered network; both cases also require
   * that the battery is not low.
   */
  private fun constraints(c: Context) = Constraints.Builder().setRequiredNetworkType(
    if (prefs(c).getBoolean("wifi", true)) NetworkType.UNMETERED else NetworkType.CONNECTED
  ).setRequiresBatteryNotLow(true).build()
  fun check(c: Context) {
    if (debug(c)) return
    // KEEP makes a repeated press do nothing while a check is already queued or running. This
    // check needs any network and ignores the Wi-Fi setting, and the status text is written before
    // the worker runs.
    WorkManager.getInstance(c).enqueueUniqueWork("app-update-check", ExistingWorkPolicy.KEEP,
      OneTimeWorkRequestBuilder<AppUpdateWorker>()
        .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).build())
    prefs(c).edit().putString("status", "Проверяем наличие обновления").apply()
  }
  fun markActive(c: Context) { prefs(c).edit().putLong("last_active", System.currentTimeMillis()).apply() }
  fun settings(context: Context) {
    // Walks down the ContextWrapper chain through baseContext to find an Activity, which the
    // dialog needs; if none is found, the method returns without showing anything.
    val c = generateSequence(context) { (it as? android.content.ContextWrapper)?.baseContext }
      .filterIsInstance<Activity>().firstOrNull() ?: return
    val p = prefs(c); val value = booleanArrayOf(enabled(c), p.getBoolean("wifi", true))
    val box = android.widget.LinearLayout(c).apply { orientation = android.widget.LinearLayout.VERTICAL; setPadding(36, 20, 36, 8) }
    box.addView(android.widget.TextView(c).apply { text = p.getString("status",
      "Приложение проверяет новые версии автоматически. Android может запросить подтверждение установки.") })
    // Index n picks the initial value and the key: 0 writes automatic and 1 writes wifi, and each
    // change calls setup so scheduling or cancelling follows at once.
    listOf("Автоматические обновления", "Загружать только по Wi-Fi").forEachIndexed { n, title ->
      box.addView(android.widget.Switch(c).apply { text = title; isChecked = value[n]; setPadding(0, 20, 0, 16)
        setOnCheckedChangeListener { _, on -> p.edit().putBoolean(if (n == 0) "automatic" else "wifi", on).apply(); setup(c) } })
    }
    AlertDialog.Builder(c).setTitle("Обновления приложения").setView(box)
      .setPositiveButton("Проверить сейчас") { _, _ -> check(c) }
      .setNeutralButton("Установить готовое") { _, _ -> c.startActivity(Intent(c, UpdateActivity::class.java)) }
      .setNegativeButton("Закрыть", null).show()
  }
  internal fun version(c: Context): Long {
    val i = c.packageManager.getPackageInfo(c.packageName, 0)
    return if (Build.VERSION.SDK_INT >= 28) i.longVersionCode else @Suppress("DEPRECATION") i.versionCode.toLong()
  }
  fun validateFeed(data: JSONObject, pkg: String): JSONObject {
    // Each require throws IllegalArgumentException, and a missing key makes the get calls throw
    // JSONException, so one failed rule rejects the whole entry.
    require(data.getString("package_name") == pkg && data.getLong("version_code") > 0)
    // Allows sizes from 1 KiB (1024) up to 600 MiB (600 × 1,048,576 = 629,145,600).
    require(data.getLong("size_bytes") in 1024..629_145_600)
    // Accepts exactly 64 lowercase hex characters, the same format that sha and certificate
    // produce.
    require(Regex("[a-f0-9]{64}").matches(data.getString("sha256")))
    require(Regex("[a-f0-9]{64}").matches(data.getString("certificate_sha256")))
    // Only plain HTTPS links to an APK on the update host are accepted
    val u = URI(data.getString("url"))
    // Port -1 means the URI names no port. The pattern is matched against rawPath, so
    // /apps/app-1.2.apk passes while /apps/a/b.apk fails.
    require(u.scheme == "https" && u.host == "updates-host.example" && u.port in listOf(-1, 443) &&
      u.userInfo == null && u.query == null && u.fragment == null && Regex("/apps/[A-Za-z0-9._-]+\\.apk").matches(u.rawPath))
    return data
  }
  internal fun sha(file: File): String {
    val md = MessageDigest.getInstance("SHA-256")
    file.inputStream().use {
      // Reads in 128 KiB chunks, so large APKs are never held in memory whole.
      val b = ByteArray(128 * 1024); while (true) { val n = it.read(b); if (n < 0) break; md.update(b, 0, n) }
    }
    return md.digest().joinToString("") { "%02x".format(it) }
  }
  /**
   * With no path it hashes the installed app's signer, and with a path the archive's signer;
   * anything other than exactly one signer throws.
   */
  private fun certificate(c: Context, path: String? = null): String {
    val flags = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
    val info = if (path == null) c.packageManager.getPackageInfo(c.packageName, flags)
      else c.packageManager.getPackageArchiveInfo(path, flags) ?: error("Неверный APK")
    val signatures = if (Build.VERSION.SDK_INT >= 28) info.signingInfo?.apkContentsSigners
      else @Suppress("DEPRECATION") info.signatures
    require(signatures != null && signatures.size == 1)
    return MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray()).joinToString("") { "%02x".format(it) }
  }
  internal fun verify(c: Context, file: File, data: JSONObject) {
    validateFeed(data, c.packageName)
    // Because && short-circuits, the digest is computed only for a file of the expected length.
    require(file.length() == data.getLong("size_bytes") && sha(file) == data.getString("sha256"))
    // The feed's certificate and the file's signer must both equal the installed app's signer.
    require(certificate(c) == data.getString("certificate_sha256") && certificate(c, file.path) == certificate(c))
    val parsed = c.packageManager.getPackageArchiveInfo(file.path, 0) ?: error("Не удалось проверить APK")
    val code = if (Build.VERSION.SDK_INT >= 28) parsed.longVersionCode else @Suppress("DEPRECATION") parsed.versionCode.toLong()
    // The archive's version code must equal the feed's and be strictly greater than the installed
    // one, so an equal or older build fails.
    require(parsed.packageName == c.packageName && code == data.getLong("version_code") && code > version(c))
  }
  internal fun notify(c: Context, text: String, pending: PendingIntent? = null) {
    // On API 33+ without notification permission, the method returns without showing anything.
    if (Build.VERSION.SDK_INT >= 33 && c.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
    val manager = c.getSystemService(NotificationManager::class.java)!!
    manager.createNotificationChannel(NotificationChannel("app_updates_v1", "Обновления приложений", NotificationManager.IMPORTANCE_LOW))
    // By default a tap opens UpdateActivity, and FLAG_UPDATE_CURRENT refreshes any existing
    // PendingIntent with this request code.
    val action = pending ?: PendingIntent.getActivity(c, NOTICE, Intent(c, UpdateActivity::class.java),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    manager.notify(NOTICE, NotificationCompat.Builder(c, "app_updates_v1")
      .setSmallIcon(android.R.drawable.stat_sys_download_done).setContentTitle("Доступно обновление")
      .setContentText(text).setContentIntent(action).setAutoCancel(true).build())
  }
  internal fun install(c: Context, data: JSONObject, user: Boolean) {
    // The file is re-verified on every call, so a changed or stale cached file throws before any
    // session is created.
    val file = File(c.cacheDir, "verified-update.apk"); verify(c, file, data)
    // Without install permission, only a notification is posted, and tapping it opens
    // UpdateActivity.
    if (!c.packageManager.canRequestPackageInstalls()) { notify(c, "Обновление готово. Нажмите, чтобы разрешить установку."); return }
    val p = prefs(c); val installer = c.packageManager.packageInstaller
    // The stored id is matched against sessions this app still owns; an id left from a finished
    // session matches nothing, so a new session is made.
    val existing = installer.mySessions.firstOrNull { it.sessionId == p.getInt("session", -1) }
    if (existing != null) {
      // Background callers simply return while a session is open, while a user request reopens the
      // stored confirmation or explains that one is waiting.
      if (user) {
        val raw = p.getString("pending_action", null)
        if (raw != null) {
          val action = Intent.parseUri(raw, Intent.URI_INTENT_SCHEME)
          val target = c.packageManager.resolveActivity(action, 0)
          // Reopen the pending confirmation only when it is handled by a system app
          if (target != null && (target.activityInfo.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0) {
            // If no screen is alive, nothing is shown, but the method still returns.
            activity.get()?.let { screen -> screen.runOnUiThread { screen.startActivity(action); screen.finish() } }
            return
          }
        }
        activity.get()?.let { screen ->
          screen.runOnUiThread {
            AlertDialog.Builder(screen).setMessage("Установка уже запущена. Подтвердите её в уведомлениях Android.")
              .setPositiveButton("Закрыть") { _, _ -> screen.finish() }.show()
          }
        }
      }
      return
    }
    // Background installs wait while the app is visible or was used recently
    val memory = ActivityManager.RunningAppProcessInfo().also { ActivityManager.getMyMemoryState(it) }
    // Postpones a background install when the process importance is 230 or lower, or when
    // last_active is under 900,000 ms (15 minutes) old. For example, a last use 10 minutes ago
    // gives 600,000 < 900,000, so only a notification is posted.
    if (!user && (memory.importance <= 230 || System.currentTimeMillis() - p.getLong("last_active", 0) < 900_000)) {
      notify(c, "Обновление загружено. Установите, когда будет удобно."); return
    }
    val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
    params.setAppPackageName(c.packageName); params.setSize(file.length())
    // On API 31+, user installs always ask for confirmation, while background installs request
    // that no prompt be shown.
    if (Build.VERSION.SDK_INT >= 31) params.setRequireUserAction(if (user) PackageInstaller.SessionParams.USER_ACTION_REQUIRED else PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
    if (Build.VERSION.SDK_INT >= 33) params.setPackageSource(PackageInstaller.PACKAGE_SOURCE_DOWNLOADED_FILE)
    // The id is saved before writing, so a later install call finds this session instead of
    // opening a second one.
    val id = installer.createSession(params); p.edit().putInt("session", id).apply()
    // On any failure the session is abandoned, the stored id is removed and the error is rethrown,
    // so a broken session is never picked up later.
    try {
      installer.openSession(id).use { session ->
        file.inputStream().use { input ->
          session.openWrite("base.apk", 0, file.length()).use { input.copyTo(it); session.fsync(it) }
        }
        val callback = Intent(c, UpdateResultReceiver::class.java).setAction("${c.packageName}.UPDATE_RESULT")
        // The PendingIntent is mutable on API 31+ so the installer can add status extras to the
        // broadcast, and using the session id as request code keeps the PendingIntents of
        // different sessions apart.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
        session.commit(PendingIntent.getBroadcast(c, id, callback, flags).intentSender)
      }
    } catch (error: Exception) { runCatching { installer.abandonSession(id) }; p.edit().remove("session").apply(); throw error }
  }
}
