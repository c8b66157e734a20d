package com.priravik.analytics.data.entity

/** Events the analytics module itself sends; the name is the event name. */
enum class SystemEvent {
    StartSession,
}
