/*
 * Drops a handled push on a started activity. It first tries to delete the push by id.
 */
package com.priravik.priravik.feature.core

import app.model.PushMessage

suspend fun BaseActivity.processPushMessageCoroutine(pushMessage: PushMessage) {
    if (!isStarted()) {
        return
    }
    val id = pushMessage.id
    val requestId = pushMessage.requestId
    this.pushMessage = null
    id ?: return

    val result = newLocalDataSource.deletePushMessages(listOf(id))
    // Only when deleting by id fails is the request entry removed instead. For example, if the id
    // is missing from the store, the requestId is cleared.
    if (!result && !requestId.isNullOrEmpty()) {
        newLocalDataSource.removeRequestPushMessages(listOf(requestId))
    }
}
