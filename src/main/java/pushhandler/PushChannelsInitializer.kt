package pushhandler

import android.content.Context
import app.notification.NotificationHelper
import javax.inject.Inject
import javax.inject.Singleton

/** Creating it creates the app's notification channels, so pushes can be shown from the start. */
@Singleton
class PushChannelsInitializer @Inject constructor(context: Context) {
    init {
        NotificationHelper.createChannels(context.applicationContext)
    }
}
