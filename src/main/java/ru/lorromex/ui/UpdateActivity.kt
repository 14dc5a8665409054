/*
 * Installs a prepared app update from a dedicated screen. onCreate first registers this screen in
 * AppUpdates.activity. If the app may not install packages, it asks the user to open the system
 * settings and handles the answer in onActivityResult. install reads the stored "ready" update and
 * runs AppUpdates.install on a background thread while holding AppUpdates.lock. onDestroy cancels
 * that work and unregisters the screen.
 */
package ru.lorromex.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.TextView
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

class UpdateActivity : Activity() {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope. Main dispatching means the
     * catch block in install calls finish on the UI thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The weak reference lets UpdateResultReceiver reach this screen without keeping it alive
        // after it is destroyed.
        AppUpdates.activity = WeakReference(this)
        if (!packageManager.canRequestPackageInstalls()) {
            AlertDialog.Builder(this)
                .setTitle("Установка обновлений")
                .setMessage("Разрешите этому приложению устанавливать собственные обновления. Android проверяет подпись и может попросить подтверждение.")
                .setPositiveButton("Открыть настройки") { _, _ ->
                    startActivityForResult(Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:$packageName")
                    ), 7)
                }
                .setNegativeButton("Позже") { _, _ -> finish() }
                .setOnCancelListener { finish() }
                .show()
        } else install()
    }

    @Deprecated("Platform result callback")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The screen closes for any other request code, or when the user returns from settings
        // without granting the permission.
        if (requestCode == 7 && packageManager.canRequestPackageInstalls()) install() else finish()
    }

    private fun install() {
        val json = AppUpdates.prefs(this).getString("ready", null)
        // When no prepared update is stored, this triggers a new check and closes the screen
        // instead of showing the status text.
        if (json == null) { AppUpdates.check(this); finish(); return }
        val status = TextView(this)
        status.text = "Подготавливаем обновление…"
        status.setPadding(32, 64, 32, 32)
        setContentView(status)
        scope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // A malformed stored JSON throws here and reaches the generic catch below.
                    AppUpdates.lock.withLock { AppUpdates.install(this@UpdateActivity, JSONObject(json), true) }
                }
            } catch (e: CancellationException) { throw e } catch (_: Exception) {
                AppUpdates.check(this@UpdateActivity)
                finish()
            }
        }
    }

    override fun onDestroy() {
        scope.cancel()
        // The identity check keeps a newer UpdateActivity's registration from being cleared by an
        // older instance.
        if (AppUpdates.activity.get() === this) AppUpdates.activity.clear()
        super.onDestroy()
    }
}
