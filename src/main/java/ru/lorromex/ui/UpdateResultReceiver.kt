/*
 * Handles install status broadcasts and ignores any whose action or session id does not match the
 * stored "session". A pending user action is saved as a URI under "pending_action". That
 * confirmation is started from the focused update screen, or otherwise offered through a
 * notification. Success clears the stored update state. Any other status keeps "ready" but records
 * a retry message in "status".
 */
package ru.lorromex.ui

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

// Получает статус установки от Android.
// При активном экране открывает системный диалог подтверждения,
// иначе показывает уведомление.
class UpdateResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val prefs = AppUpdates.prefs(context)
        // The defaults differ (-1 versus -2), so a missing extra never matches a missing
        // preference.
        if (intent.action != "${context.packageName}.UPDATE_RESULT" ||
                intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)
                    != prefs.getInt("session", -2)) return
        when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                                 PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // A pending status without a confirmation intent is dropped.
                val action = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                prefs.edit().putString("pending_action", action.toUri(Intent.URI_INTENT_SCHEME)).apply()
                val activity = AppUpdates.activity.get()
                // The confirmation is launched directly only while the update screen is live and
                // focused; a background screen falls back to the notification.
                if (activity != null && !activity.isFinishing && activity.hasWindowFocus()) {
                    activity.startActivity(action)
                    activity.finish()
                } else {
                    AppUpdates.notify(
                        context,
                        "Подтвердите установку обновления",
                        PendingIntent.getActivity(
                            context, AppUpdates.NOTICE, action,
                            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                        )
                    )
                }
            }
            PackageInstaller.STATUS_SUCCESS -> {
                // Removing "ready" makes a later UpdateActivity run a fresh check instead of
                // reinstalling.
                prefs.edit().remove("ready").remove("pending_action").remove("session").apply()
                context.getSystemService(NotificationManager::class.java)!!.cancel(AppUpdates.NOTICE)
                AppUpdates.activity.get()?.finish()
            }
            else -> {
                // Clearing "session" makes late broadcasts for this session fail the filter above.
                prefs.edit()
                    .remove("pending_action").remove("session")
                    .putString("status", "Установка не завершена. Можно повторить позже.")
                    .apply()
                AppUpdates.activity.get()?.finish()
            }
        }
    }
}
