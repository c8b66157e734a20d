/*
 * Reports user-identity screen and photo-upload events, holding each one back until the current
 * user's identity state is loaded. Every handler goes through runOrQueue, which appends the work
 * to pendingTasks while identityState is null. loadInitial() fetches the state from
 * PhoneAuthRepository, then replays the queue in arrival order and clears it. Element events look
 * up section type and status code in the loaded state by position.
 */
package app.analytics

import analytics.AnalyticsSink
import android.content.Intent
import app.model.AuthResponse
import app.model.ImageValidationResult
import app.repository.PhoneAuthRepository
import com.google.firebase.storage.StorageException
import java.util.Vector

class IdentityAnalyticsImpl(
    val analytics: AnalyticsSink,
    private val identityRepository: PhoneAuthRepository,
) : OrderScreenEvents {
    /**
     * Null until loadInitial() stores a non-null user. If the repository returns null, the queue
     * is still flushed once, but later events keep queuing.
     */
    private var identityState: AuthResponse? = null

    // Events raised before init() has loaded the identity state wait here
    private val pendingTasks = Vector<Runnable>()

    /**
     * Runs every queued task in the order added, then clears the list so nothing replays twice.
     */
    private fun flushPendingTasks() {
        for (task in pendingTasks) {
            task.run()
        }
        pendingTasks.clear()
    }

    private fun runOrQueue(task: () -> Unit) {
        if (identityState == null) {
            pendingTasks.add(Runnable { task() })
        } else {
            task()
        }
    }

    override fun onIntentReceived(intent: Intent?) {
        runOrQueue {
            analytics.trackEventParam("pUserIdentityOpen", "trigger", intent?.getStringExtra("extraTrigger"))
        }
    }

    /**
     * Loads the state before flushing so that queued element events can resolve their sections by
     * position.
     */
    override suspend fun loadInitial() {
        identityState = identityRepository.getCurrentUser()
        flushPendingTasks()
    }

    override fun onClose() {
        runOrQueue {
            analytics.trackEventWithParams("bUserIdentityMain", mapOf("code" to "done"))
        }
    }

    override fun onItemSelected(position: Int) {
        runOrQueue {
            // position indexes sections directly, so an out-of-range position throws from get. A
            // null state or null section list yields empty type and code instead.
            val section = identityState?.sections?.get(position)
            val type = section?.editType?.name
            val code = section?.status?.code
            analytics.trackEventWithParams(
                "bUserIdentityElement",
                mapOf(
                    "type" to (type ?: ""),
                    "code" to (code?.toString() ?: ""),
                ),
            )
        }
    }

    override fun onRetry() {
        runOrQueue {
            analytics.trackEventWithParams("bUserIdentityMain", mapOf("code" to "skip"))
        }
    }

    override fun onStart() {
        runOrQueue {
            analytics.trackEventWithParams("bUserIdentityMain", mapOf("code" to "close"))
        }
    }

    override fun onError(status: AuthResponse.FormSection.ItemStatus?, error: Throwable?) {
        runOrQueue {
            val code = status?.code
            // Only a Firebase StorageException contributes an error code. Other failures send an
            // empty error, and a null error means success.
            val errorCode = if (error is StorageException) error.errorCode.toString() else ""
            analytics.trackEventWithParams(
                "sPhotoUploadedToFB",
                mapOf(
                    "code" to (code?.toString() ?: ""),
                    "status" to if (error == null) "success" else "failure",
                    "error" to errorCode,
                ),
            )
        }
    }

    override fun onResult(section: AuthResponse.FormSection?, result: ImageValidationResult) {
        runOrQueue {
            val code = section?.status?.code
            val details = section?.details
            // text is empty when the section lists no texts, otherwise 1 or 0 from the result;
            // e.g. texts present and textValidated false gives 0.
            val text = if (details?.texts.isNullOrEmpty()) "" else if (result.textValidated) "1" else "0"
            // face is 1 or 0 only when details.face is true, otherwise empty.
            val face = if (details?.face == true) (if (result.faceValidated) "1" else "0") else ""
            analytics.trackEventWithParams(
                "sPhotoValidated",
                mapOf(
                    "code" to (code?.toString() ?: ""),
                    "text" to text,
                    "face" to face,
                ),
            )
        }
    }

    override fun onPositionChanged(position: Int, from: String?) {
        runOrQueue {
            // Same lookup as onItemSelected, plus a source value that is empty when from is null.
            val section = identityState?.sections?.get(position)
            val type = section?.editType?.name
            val code = section?.status?.code
            analytics.trackEventWithParams(
                "bUserIdentityElement",
                mapOf(
                    "type" to (type ?: ""),
                    "code" to (code?.toString() ?: ""),
                    "source" to (from ?: ""),
                ),
            )
        }
    }
}
