/*
 * Clears the chat push popup state on a started activity. When a non-blank requestId is given, it
 * removes request entries for every stored CLI_CHAT push, not only that id.
 */
package com.priravik.priravik.feature.core

suspend fun BaseActivity.hidePushPopupCoroutine(requestId: String?) {
    if (!isStarted()) {
        return
    }
    chatPushMessage = null
    if (!requestId.isNullOrBlank()) {
        val pushList = newLocalDataSource.getPushMessages()
            .filter { it.type == "CLI_CHAT" }
            .mapNotNull { it.requestId }
        newLocalDataSource.removeRequestPushMessages(pushList)
    }
}
