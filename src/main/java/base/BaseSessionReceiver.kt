package base

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.priravik.priravik.feature.receivers.ReceiversInjector
import com.priravik.priravik.feature.receivers.ScheduledNotificationReceiver
import dagger.hilt.android.EntryPointAccessors

/** A receiver that needs the signed-in session; its @Inject fields are set when a broadcast arrives. */
abstract class BaseSessionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        val app = context?.applicationContext ?: return
        val injector = EntryPointAccessors.fromApplication(app, ReceiversInjector::class.java)
        if (this is ScheduledNotificationReceiver) injector.inject(this)
    }
}
