package com.priravik.feature.notification.ui

import app.model.PushMessage
import kotlin.math.abs

/** What is done with a message once its notification is gone; type 1 takes down the active notification. */
data class MessageAction(val type: Int)

/** The id NotificationCenter posts the message under: per order when it has one, else per message. */
internal val PushMessage.notificationId: Int
    get() = orderId?.takeIf { it.isNotEmpty() }?.let { abs(it.hashCode()) } ?: abs(hashCode())

internal val PushMessage.action: MessageAction?
    get() = params?.let { MessageAction(it.expireAction) }
