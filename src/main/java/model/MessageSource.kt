package model

/** Where a push message came from; stored with the message as its name. */
enum class MessageSource {
    Push,
    Local,
    Debug,
}
