/*
 * A WorkManager job that shows a customer alert through CustomerAlerts and always reports success.
 */
package ru.lorromex.client

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

class MaintenanceNotificationWorker(
    context: Context,
    params: WorkerParameters,
) : Worker(context, params) {
    override fun doWork(): Result {
        // The id falls back to 100000 when the input has no "notification_id".
        CustomerAlerts.show(
            applicationContext,
            inputData.getInt("notification_id", 100_000),
        )

        return Result.success()
    }
}
