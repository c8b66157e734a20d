/*
 * Dismisses the custom push dialog after a wait and deletes its message. It then shows any
 * remaining pushes.
 */
package com.priravik.priravik.feature.core

import app.notification.PushDialogController

suspend fun BaseActivity.showCustomPushDialogCoroutine(delay: Int, id: String, requestId: String) {
    // Waits one extra second past the given delay. For example, a delay of 500 gives 1500 ms.
    kotlinx.coroutines.delay(delay + 1000L)
    if (!isStarted()) {
        return
    }
    PushDialogController.dismiss(snackbar)
    snackbar = null
    pushMessage = null
    val result = newLocalDataSource.deletePushMessages(listOf(id))
    // Falls back to removing the request entry only if deleting by id fails.
    if (!result && requestId.isNotEmpty()) {
        newLocalDataSource.removeRequestPushMessages(listOf(requestId))
    }
    showPushMessages()
}
