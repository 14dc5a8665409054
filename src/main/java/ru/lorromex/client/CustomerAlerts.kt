/*
 * Keeps a device's customer push-notification state in one private preferences file and drives it
 * through sign-in, Firebase token registration, reminder scheduling and incoming-message display.
 * register fetches a Firebase config, obtains a token and posts it with the device id and secret.
 * activate then records the returned subscription, which receive later matches against each
 * incoming message. sync turns reminder rows into unique WorkManager jobs. clear signs out while
 * keeping device identity, and bumps a generation counter so that an in-flight register drops its
 * result. The Mutex serialises registrations.
 */
package ru.lorromex.client

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.tasks.await
import org.json.JSONObject
import ru.lorromex.ui.PremiumNotifications

object CustomerAlerts {
  const val CHANNEL = "customer_updates_premium_v3"
  private val registration = Mutex()

  private fun prefs(context: Context) =
    context.getSharedPreferences("customer_notifications", Context.MODE_PRIVATE)

  fun enabled(context: Context) = prefs(context).getBoolean("enabled", true)
  fun setEnabled(context: Context, enabled: Boolean) {
    prefs(context).edit().putBoolean("enabled", enabled).apply()
  }

  /**
   * Created lazily on first read and then reused, so the id survives sign-outs; clear writes it
   * back after wiping the preferences.
   */
  fun deviceId(context: Context): String =
    prefs(context).getString("device", null) ?: UUID.randomUUID().toString()
      .also { prefs(context).edit().putString("device", it).apply() }

  /**
   * Two random UUIDs concatenated, stored on first use and sent with every device registration.
   */
  fun deviceSecret(context: Context): String =
    prefs(context).getString("device_secret", null)
      ?: (UUID.randomUUID().toString() + UUID.randomUUID())
        .also { prefs(context).edit().putString("device_secret", it).apply() }

  fun activate(context: Context, device: String, subscription: String) {
    prefs(context).edit()
      .putString("active_device", device)
      .putString("subscription", subscription)
      .putBoolean("signed_in", true)
      .apply()
  }

  fun generation(context: Context) = prefs(context).getLong("generation", 0)

  fun signedIn(context: Context) = prefs(context).getBoolean("signed_in", false)

  fun permissionAsked(context: Context) =
    prefs(context).getBoolean("permission_asked", false)

  fun markPermissionAsked(context: Context) {
    prefs(context).edit().putBoolean("permission_asked", true).apply()
  }

  /**
   * Returns true when the channel has not been created yet, because the safe call yields null,
   * which differs from IMPORTANCE_NONE.
   */
  fun systemAllowed(context: Context): Boolean =
    NotificationManagerCompat.from(context).areNotificationsEnabled() &&
      context.getSystemService(NotificationManager::class.java)
        .getNotificationChannel(CHANNEL)
        ?.importance != NotificationManager.IMPORTANCE_NONE

  /**
   * Signs out locally. Values read before the wipe are written back after clear(), so device id,
   * secret, Firebase config, permission flag and the enabled switch survive. Subscription, active
   * device, token state and reminder versions are dropped. The generation increases by one, e.g. 4
   * becomes 5, which makes any register that started under generation 4 return false.
   */
  fun clear(context: Context) {
    val isEnabled = enabled(context)
    val device = deviceId(context)
    val secret = deviceSecret(context)
    val firebaseConfig = prefs(context).getString("firebase_config", null)
    val nextGeneration = generation(context) + 1
    val askedPermission = permissionAsked(context)
    WorkManager.getInstance(context).cancelUniqueWork("customer-push-token-sync")
    prefs(context).edit()
      .clear()
      .putLong("generation", nextGeneration)
      .putString("firebase_config", firebaseConfig)
      .putBoolean("permission_asked", askedPermission)
      .putString("device", device)
      .putString("device_secret", secret)
      .putBoolean("enabled", isEnabled)
      .putBoolean("signed_in", false)
      .apply()
    WorkManager.getInstance(context).cancelAllWorkByTag("customer-reminder")
    context.getSystemService(NotificationManager::class.java).cancelAll()
  }

  fun initializeFirebase(context: Context, config: JSONObject) {
    // Only the first call configures the default app; later calls with a different config are
    // ignored.
    if (FirebaseApp.getApps(context).isEmpty()) {
      FirebaseApp.initializeApp(
        context,
        FirebaseOptions.Builder()
          .setApplicationId(config.getString("application_id"))
          .setApiKey(config.getString("api_key"))
          .setProjectId(config.getString("project_id"))
          .setGcmSenderId(config.getString("sender_id"))
          .build()
      )
    }
  }

  /**
   * Reapplies a saved config only for a signed-in user. Any failure, such as malformed JSON or a
   * missing field, is swallowed by runCatching.
   */
  fun restoreFirebase(context: Context) {
    if (!signedIn(context)) return
    val config = prefs(context).getString("firebase_config", null) ?: return
    runCatching {
      initializeFirebase(context, JSONObject(config))
      FirebaseMessaging.getInstance().setAutoInitEnabled(enabled(context))
    }
  }

  suspend fun firebaseToken(context: Context, config: JSONObject): String {
    // commit writes synchronously, so the config is on disk before the token await suspends and
    // restoreFirebase can find it.
    prefs(context).edit().putString("firebase_config", config.toString()).commit()
    initializeFirebase(context, config)
    FirebaseMessaging.getInstance().setAutoInitEnabled(true)
    return FirebaseMessaging.getInstance().token.await()
  }

  /**
   * Marks the user signed in and processes each reminder row. Completed rows cancel their job and
   * forget their stored version. Other rows get a trigger time, "now" when due is true or
   * otherwise 9:00 on due_on in the Asia/Tomsk zone. Rows with neither value, or with an
   * unparsable date, are skipped.
   */
  fun sync(context: Context, data: JSONObject) {
    if (!enabled(context)) return
    prefs(context).edit().putBoolean("signed_in", true).apply()
    val workManager = WorkManager.getInstance(context)
    val now = Instant.now()
    data.rows("reminders").forEach { item ->
      val key = "customer-reminder-${data.optInt("customer_id")}-${item.optInt("id")}"
      if (item.optBoolean("completed")) {
        workManager.cancelUniqueWork(key)
        prefs(context).edit().remove(key).apply()
        return@forEach
      }
      val triggerAt = when {
        item.optBoolean("due") -> now
        !item.isNull("due_on") -> {
          runCatching {
            LocalDate.parse(item.getString("due_on"))
              .atTime(9, 0)
              .atZone(ZoneId.of("Asia/Tomsk"))
              .toInstant()
          }.getOrNull()
        }
        else -> null
      } ?: return@forEach
      // Skip rescheduling when the stored version of this reminder is unchanged
      val version = if (item.optBoolean("due")) "due" else triggerAt.toString()
      if (prefs(context).getString(key, null) == version) return@forEach
      // Past trigger times are clamped to zero delay. The notification id is the reminder id plus
      // 100000, e.g. 7 becomes 100007. The shared tag lets clear cancel every reminder at once.
      val request = OneTimeWorkRequestBuilder<MaintenanceNotificationWorker>()
        .setInitialDelay(Duration.between(now, triggerAt).toMillis().coerceAtLeast(0), TimeUnit.MILLISECONDS)
        .setInputData(workDataOf("notification_id" to item.optInt("id") + 100_000))
        .addTag("customer-reminder")
        .build()
      workManager.enqueueUniqueWork(key, ExistingWorkPolicy.REPLACE, request)
      prefs(context).edit().putString(key, version).apply()
    }
  }

  /**
   * Silently does nothing when alerts are off, the user is signed out, or POST_NOTIFICATIONS is
   * denied on API 33 and above. The channel is ensured on every call before posting.
   */
  fun show(context: Context, id: Int, category: String = "update", target: String = "") {
    if (!enabled(context) || !prefs(context).getBoolean("signed_in", false)) return
    if (Build.VERSION.SDK_INT >= 33 &&
      ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
      PackageManager.PERMISSION_GRANTED
    ) return
    val manager = context.getSystemService(NotificationManager::class.java)
    PremiumNotifications.channel(
      context,
      CHANNEL,
      "customer_updates_premium_v2",
      "Заявки, чаты и обслуживание",
      NotificationManager.IMPORTANCE_HIGH,
      true
    )
    // A target is forwarded only if isPartnerTarget accepts it or it starts with "tow-chat:".
    // Otherwise the extra falls back to "chat" for the chat category and "notifications" for
    // everything else.
    val intent = Intent(context, MainActivity::class.java).putExtra(
      "customer_target",
      target.takeIf {
        isPartnerTarget(it) ||
          it.startsWith("tow-chat:")
      } ?: if (category == "chat") "chat" else "notifications"
    ).addFlags(
      Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
    )
    // Using the notification id as request code keeps each notification's PendingIntent distinct,
    // and FLAG_UPDATE_CURRENT refreshes the extras when an id is reused.
    val content = PendingIntent.getActivity(
      context,
      id,
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    manager.notify(
      id,
      NotificationCompat.Builder(context, CHANNEL)
        .setSmallIcon(R.drawable.ic_order_notification)
        .setContentTitle(
          when (category) {
        "partner_chat" -> "Новое сообщение автомойки"
        "tow_chat" -> "Новое сообщение водителя эвакуатора"
        "chat" -> "Новое сообщение автосервиса"
        else -> "ПОЕДЕТ · Авто"
      })
        .setContentText(
          if (category == "chat") "В чате есть новый ответ. Нажмите, чтобы прочитать."
          else "Есть обновление по вашему автомобилю. Откройте приложение."
        )
        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
        .setAutoCancel(true)
        .setContentIntent(content)
        .build()
    )
  }

  /**
   * Sync is needed when the token is flagged dirty (the default is true) or more than 6 ×
   * 3,600,000 ms, six hours, have passed since the last successful sync.
   */
  fun needsSync(context: Context): Boolean =
    prefs(context).getBoolean("token_dirty", true) ||
      System.currentTimeMillis() - prefs(context).getLong("push_synced_at", 0) > 6 * 3_600_000

  /**
   * Returns false without side effects when the server reports push as unconfigured. Network or
   * Firebase exceptions propagate to the caller. Both awaits are followed by a recheck, so a clear
   * or a disable during either suspension discards the result.
   */
  suspend fun register(context: Context, access: String): Boolean {
    registration.withLock {
      if (!enabled(context) || !signedIn(context)) return false
      // A sign-out in between bumps the generation; stale results are then dropped
      val generation = generation(context)
      val config = api("customer/push/config", access)
      if (!config.optBoolean("configured")) return false
      val token = firebaseToken(context, config.getJSONObject("config"))
      if (generation != generation(context) || !enabled(context) || !signedIn(context)) return false
      val device = deviceId(context)
      val body = JSONObject()
        .put("device_id", device)
        .put("token", token)
        .put("secret", deviceSecret(context))
      val response = api("customer/push/devices", access, "POST", body)
      if (generation != generation(context) || !enabled(context) || !signedIn(context)) return false
      val subscription = response.getString("subscription_id")
      activate(context, device, subscription)
      prefs(context).edit()
        .putBoolean("token_dirty", false)
        .putLong("push_synced_at", System.currentTimeMillis())
        .apply()
      PremiumNotifications.channel(
        context,
        CHANNEL,
        "customer_updates_premium_v2",
        "Заявки, чаты и обслуживание",
        NotificationManager.IMPORTANCE_HIGH,
        true
      )
      return true
    }
  }

  /**
   * The dirty flag is set even when disabled or signed out, so needsSync reports true later. With
   * no network constraint met, the worker waits, and retries back off exponentially from 30
   * seconds.
   */
  fun tokenChanged(context: Context) {
    prefs(context).edit().putBoolean("token_dirty", true).apply()
    if (!enabled(context) || !signedIn(context)) return
    val request = OneTimeWorkRequestBuilder<CustomerPushTokenWorker>()
      .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
      .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
      .build()
    // REPLACE keeps at most one pending token sync, which is the name clear cancels.
    WorkManager.getInstance(context).enqueueUniqueWork(
      "customer-push-token-sync",
      ExistingWorkPolicy.REPLACE,
      request
    )
  }

  /** Tells the server to stop pushing to this device. */
  suspend fun unregister(device: String, access: String) = disableAlertsAttempt(device, access)

  /**
   * Drops messages of other event types and messages whose device and subscription differ from the
   * pair stored by activate. A message without a numeric notification_id shows nothing.
   */
  fun receive(context: Context, data: Map<String, String>) {
    if (data["event"] != "customer_update") return
    if (data["device_id"] != prefs(context).getString("active_device", null) ||
      data["subscription_id"] != prefs(context).getString("subscription", null)
    ) return
    data["notification_id"]?.toIntOrNull()?.let {
      show(context, it, data["category"] ?: "update", data["target"] ?: "")
    }
  }
}
