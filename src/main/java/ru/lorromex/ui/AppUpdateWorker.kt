/*
 * Checks a per-package release feed and, when it offers a higher version_code than the installed
 * one, downloads that APK into the cache, verifies it, and then installs it or posts a
 * notification. The whole run holds AppUpdates.lock and executes on the IO dispatcher. Each
 * outcome writes a user-facing "status" string to AppUpdates preferences. An
 * IllegalArgumentException ends the run as failure, cancellation is rethrown, and any other
 * exception asks WorkManager to retry.
 */
package ru.lorromex.ui

import android.content.Context
import android.net.ConnectivityManager
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Проверяет наличие обновления, докачивает его в кеш и сверяет с данными ленты релизов. */
class AppUpdateWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // Because every run holds AppUpdates.lock, runs sharing that lock never write the part
        // file or the preferences at the same moment.
        AppUpdates.lock.withLock { return withContext(Dispatchers.IO) {
        val context = applicationContext
        try {
            val connection = (URL("${System.getProperty("lorromex.updates", "https://updates.example")}/api/v1/mobile/releases/${context.packageName}")
                .openConnection() as HttpURLConnection).apply {
                // Redirects are not followed, so the feed is only read from the host named in this
                // URL.
                connectTimeout = 15_000; readTimeout = 20_000; instanceFollowRedirects = false
            }
            val feed = try {
                // A non-200 response returns retry, and the finally block still disconnects.
                if (connection.responseCode != 200) return@withContext Result.retry()
                // Лента читается целиком, но не больше 16 КБ символов
                val text = connection.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
                    val builder = StringBuilder()
                    val chars = CharArray(2048)
                    while (true) {
                        val read = reader.read(chars)
                        if (read < 0) break
                        // require throws IllegalArgumentException, which the outer catch turns
                        // into failure. For example, after 16,000 characters a full
                        // 2,048-character read reaches 18,048, which is over the 16,384 limit.
                        require(builder.length + read <= 16 * 1024)
                        builder.append(chars, 0, read)
                    }
                    builder.toString()
                }
                AppUpdates.validateFeed(JSONObject(text), context.packageName)
            } finally { connection.disconnect() }
            // An equal version_code also counts as up to date.
            if (feed.getLong("version_code") <= AppUpdates.version(context)) {
                AppUpdates.prefs(context).edit().putString("status", "Установлена актуальная версия").apply()
                return@withContext Result.success()
            }
            val prefs = AppUpdates.prefs(context)
            // The "wifi" preference defaults to true, so a metered network defers the download
            // unless the user turned that option off.
            if (prefs.getBoolean("wifi", true) &&
                context.getSystemService(ConnectivityManager::class.java)!!.isActiveNetworkMetered
            ) {
                // KEEP means repeated deferrals leave a single pending unmetered run. This run
                // then ends as success.
                WorkManager.getInstance(context).enqueueUniqueWork(
                    "app-update-wifi",
                    ExistingWorkPolicy.KEEP,
                    OneTimeWorkRequest.Builder(AppUpdateWorker::class.java).setConstraints(
                        Constraints.Builder().setRequiredNetworkType(NetworkType.UNMETERED).build()
                    ).build()
                )
                prefs.edit().putString("status", "Новая версия загрузится по Wi-Fi").apply()
                return@withContext Result.success()
            }
            val apk = File(context.cacheDir, "verified-update.apk")
            // An already cached APK is reused only if both its size and its SHA-256 match the
            // feed.
            if (
                !apk.isFile || apk.length() != feed.getLong("size_bytes") ||
                AppUpdates.sha(apk) != feed.getString("sha256")
            ) {
                // The check needs more than three times the APK size plus 64 MB of free space. A
                // 50 MB APK, for example, needs over 214 MB.
                if (context.cacheDir.usableSpace <= feed.getLong("size_bytes") * 3 + 64 * 1024 * 1024) {
                    throw IllegalArgumentException("Недостаточно места для обновления")
                }
                val part = File(context.cacheDir, "verified-update.part")
                val previousHash = prefs.getString("download_sha", null)
                // A part file from a different release, or one already at full length, cannot be
                // resumed and is discarded.
                if (previousHash != feed.getString("sha256") || part.length() >= feed.getLong("size_bytes")) {
                    part.delete()
                }
                // The hash is stored before downloading, so the next run can tell whether the
                // leftover part belongs to this release.
                prefs.edit().putString("download_sha", feed.getString("sha256")).apply()
                var start = if (part.isFile) part.length() else 0L
                val download = (URL(feed.getString("url")).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15_000; readTimeout = 30_000; instanceFollowRedirects = false
                    if (start > 0) setRequestProperty("Range", "bytes=$start-")
                }
                try {
                    // A 206 response must cover exactly the missing tail. With start 1000 and size
                    // 5000, the header must read "bytes 1000-4999/5000". Any other answer must be
                    // 200, and start is reset to 0 so the stream overwrites the file instead of
                    // appending.
                    if (download.responseCode == HttpURLConnection.HTTP_PARTIAL) {
                        require(download.getHeaderField("Content-Range") ==
                            "bytes $start-${feed.getLong("size_bytes") - 1}/${feed.getLong("size_bytes")}")
                    } else require(download.responseCode == HttpURLConnection.HTTP_OK).also { start = 0 }
                    download.inputStream.use { input -> FileOutputStream(part, start > 0).use { output ->
                        val buffer = ByteArray(128 * 1024); var total = start
                        while (true) {
                            // Cancellation stops the loop between chunks and leaves the part file
                            // in place for a later resume.
                            currentCoroutineContext().ensureActive()
                            val count = input.read(buffer); if (count < 0) break
                            total += count
                            // The download aborts as soon as the server sends more bytes than the
                            // feed declares.
                            require(total <= feed.getLong("size_bytes"))
                            output.write(buffer, 0, count)
                        }
                    } }
                    try {
                        // A part that fails verification is deleted, so the next attempt starts
                        // from zero.
                        AppUpdates.verify(context, part, feed)
                    } catch (error: Exception) {
                        part.delete(); throw error
                    }
                    require(part.renameTo(apk))
                } finally { download.disconnect() }
            }
            // Runs on both paths, so a cached APK is checked against the current feed as well.
            AppUpdates.verify(context, apk, feed)
            AppUpdates.prefs(context).edit()
                .putString("ready", feed.toString())
                .putString("status", "Готова версия ${feed.getString("version_name")}")
                .apply()
            // What happens next depends on AppUpdates.enabled: install directly, or only notify.
            if (AppUpdates.enabled(context)) AppUpdates.install(context, feed, false)
            else AppUpdates.notify(context, "Новая версия готова к установке")
            Result.success()
        } catch (error: CancellationException) {
            throw error
        } catch (error: IllegalArgumentException) {
            // The exception message is shown only if it contains a Cyrillic letter in 'А'..'я'.
            // Otherwise a generic verification message is stored.
            AppUpdates.prefs(context).edit()
                .putString("status", error.message?.takeIf { it.any { ch -> ch in 'А'..'я' } }
                    ?: "Обновление не прошло проверку").apply()
            Result.failure()
        } catch (_: Exception) { Result.retry() }
    } } }
}
