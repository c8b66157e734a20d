/*
 * Clears a push notification and records the message's status as a scheduled job. It first cancels
 * the system notification by id, without waiting. It then looks up the push message by uuid on the
 * injected scope and passes it to the status use case. Both values come from the job's extras
 * under the companion keys.
 */
package com.priravik.feature.notification.ui

import android.app.job.JobParameters
import androidx.core.app.NotificationManagerCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pushmessage.GetPushMessageByUuidUseCase
import pushmessage.SetPushMessageStatusUseCase
import result.UseCaseResult
import javax.inject.Inject

class DeleteNotificationService : BaseJobService() {

    companion object {
        val extraNotificationIdKey = "extraNotificationId"
        val extraUuidKey = "extraUuid"
    }

    @Inject
    lateinit var setPushMessageStatusUseCase: SetPushMessageStatusUseCase

    @Inject
    lateinit var getPushMessageByUuidUseCase: GetPushMessageByUuidUseCase

    @Inject
    lateinit var scope: CoroutineScope

    override fun onStartJob(params: JobParameters?): Boolean {
        // Cancel the shown notification first; a missing id (0) is skipped
        runCatching {
            val id = params?.extras?.getInt(extraNotificationIdKey) ?: 0
            if (id != 0) {
                NotificationManagerCompat.from(applicationContext).cancel(id)
            }
        }

        // invokeOnCompletion fires on a normal end, an early return or a cancellation, so
        // jobFinished is reached in every case.
        scope.launch {
            val uuid = params?.extras?.getString(extraUuidKey).orEmpty()
            // A blank or missing uuid ends the coroutine before any lookup.
            if (uuid.isBlank()) {
                return@launch
            }
            val result = getPushMessageByUuidUseCase(uuid)
            // Only a successful lookup with a non-null message reaches the status update.
            val message = (if (result is UseCaseResult.Success) result.data else null) ?: return@launch
            setPushMessageStatusUseCase(message)
        }.invokeOnCompletion { jobFinished(params, false) }

        // The job reports finished, without rescheduling, once the launched lookup
        // and status update complete.
        return true
    }

    /**
     * Returning false tells the scheduler not to retry if the system stops the job early.
     */
    override fun onStopJob(params: JobParameters?) = false
}
