package pushhandler

import app.push.PushHandler
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Creating it creates the push handler, which from then on collects received messages and tokens
 * and shows the notifications.
 */
@Singleton
class PushNotificationsInitializer @Inject constructor(val pushHandler: PushHandler)
