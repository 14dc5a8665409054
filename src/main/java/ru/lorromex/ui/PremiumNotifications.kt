/*
 * Creates a notification channel once, carrying importance, sound, vibration, lock-screen
 * visibility and badge over from an older channel id when that channel exists. Otherwise it uses
 * the given importance and app defaults.
 */
package ru.lorromex.ui

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build

object PremiumNotifications {
    fun channel(
        context: Context, id: String, previousId: String, title: String, importance: Int,
        raiseDefaultImportance: Boolean = false,
    ) {
        val m = context.getSystemService(NotificationManager::class.java)!!
        // An existing channel makes the call do nothing, so later parameter changes never reach a
        // channel that was already created.
        if (m.getNotificationChannel(id) != null) return
        val migrated = m.getNotificationChannel(previousId)
        // For example, an untouched old channel at IMPORTANCE_DEFAULT, with raiseDefaultImportance
        // true on API 29+, takes the new importance; a level the user chose is kept.
        val level = if (migrated == null) importance
        else if (raiseDefaultImportance && Build.VERSION.SDK_INT >= 29 &&
            !migrated.hasUserSetImportance() &&
            migrated.importance == NotificationManager.IMPORTANCE_DEFAULT
        ) importance
        else migrated.importance
        val ch = NotificationChannel(id, title, level)
            .apply { description = "Уведомления ПОЕДЕТ · звук можно изменить в настройках телефона" }
        // Беззвучный или выбранный пользователем звук старого канала сохраняется
        val sound = if (migrated != null &&
            (migrated.sound == null || (Build.VERSION.SDK_INT >= 30 && migrated.hasUserSetSound()))
        ) migrated.sound
        else Uri.parse("android.resource://${context.packageName}/raw/poedet_notification")
        ch.setSound(
            sound,
            migrated?.audioAttributes ?: AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build(),
        )
        // With no old channel, vibration is on with this fixed pattern.
        ch.vibrationPattern = migrated?.vibrationPattern ?: longArrayOf(0, 22, 65, 14)
        ch.enableVibration(migrated?.shouldVibrate() ?: true)
        migrated?.let { ch.lockscreenVisibility = it.lockscreenVisibility }
        ch.setShowBadge(migrated?.canShowBadge() ?: true)
        // The old channel is not deleted here.
        m.createNotificationChannel(ch)
    }
}
