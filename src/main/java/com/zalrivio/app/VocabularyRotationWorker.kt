/*
 * Runs on each periodic tick of the rotation job, refreshes every vocabulary widget, then reports
 * success.
 */
package com.zalrivio.app

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

class VocabularyRotationWorker(
    context: Context,
    parameters: WorkerParameters
) : Worker(context, parameters) {
    override fun doWork(): Result {
        VocabularyWidgetProvider.refreshAll(applicationContext)
        return Result.success()
    }
}
