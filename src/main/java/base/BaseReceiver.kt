package base

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.priravik.priravik.feature.receivers.NotificationBroadcastReceiver
import com.priravik.priravik.feature.receivers.ReceiversInjector
import dagger.hilt.android.EntryPointAccessors

/** A receiver whose @Inject fields are set from the application's graph when a broadcast arrives. */
abstract class BaseReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        val app = context?.applicationContext ?: return
        val injector = EntryPointAccessors.fromApplication(app, ReceiversInjector::class.java)
        if (this is NotificationBroadcastReceiver) injector.inject(this)
    }
}
