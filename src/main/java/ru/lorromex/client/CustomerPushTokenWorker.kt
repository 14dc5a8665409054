/*
 * A WorkManager job that registers the device's new push token again under the saved sign-in, and
 * asks WorkManager to retry later when that registration doesn't go through.
 */
package ru.lorromex.client

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class CustomerPushTokenWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        CustomerSignIn.initialize(applicationContext)
        // Without a saved sign-in there is nobody to register the token for.
        val access = CustomerSignIn.restore()?.optString("access_token")?.takeIf { it.isNotEmpty() }
            ?: return Result.success()
        val registered = runCatching { CustomerAlerts.register(applicationContext, access) }.getOrDefault(false)
        return if (registered) Result.success() else Result.retry()
    }
}
