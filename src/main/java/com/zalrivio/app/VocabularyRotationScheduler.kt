/*
 * Keeps one named periodic WorkManager job in step with the placed vocabulary widgets. With no
 * widget instances the job is cancelled; otherwise it is enqueued or updated at the stored
 * rotation interval.
 */
package com.zalrivio.app

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object VocabularyRotationScheduler {
    /**
     * Shared by enqueue and cancel so both address the same job.
     */
    private const val workName = "zalrivio-widget-rotation"

    fun reconcile(context: Context) {
        val ids = AppWidgetManager
            .getInstance(context)
            .getAppWidgetIds(ComponentName(context, VocabularyWidgetProvider::class.java))

        if (ids.isEmpty()) {
            cancel(context)
            return
        }

        val request = PeriodicWorkRequest.Builder(
            VocabularyRotationWorker::class.java,
            VocabularyStore.rotationMinutes(context).toLong(),
            TimeUnit.MINUTES
        ).build()

        // UPDATE changes an already enqueued job under this name to the new interval instead of
        // adding a second one, so reconcile can be called repeatedly.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            workName,
            ExistingPeriodicWorkPolicy.UPDATE,
            request
        )
    }

    fun cancel(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(workName)
    }
}
