package model

/**
 * A push token and the signed-in user's token it is registered for.
 */
data class PushTokenData(
    val pushToken: String,
    val userToken: String?,
    val pushNotificationsEnabled: Boolean,
)
