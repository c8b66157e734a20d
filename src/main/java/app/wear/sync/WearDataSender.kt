/*
 * Links the phone app to a paired watch through the Wearable APIs. updateTrips turns trips into
 * JSON and publishes them as a data item, and incoming action messages are parsed and handed to a
 * registered receiver. Messages reach the receiver only after addMessageListener has stored it and
 * registered this object with the message client. The stored receiver is the state shared between
 * registration and onMessageReceived.
 */
package app.wear.sync

import android.content.Context
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable
import com.google.gson.Gson
import com.priravik.feature.wear.google.R
import com.priravik.feature.wear.models.WearAction
import com.priravik.feature.wear.models.WearTrip
import app.reflect.TypeCapture
import app.wear.WearManager
import app.wear.WearMessageReceiver
import java.nio.charset.Charset
import kotlin.random.Random

class WearDataSender(
    private val context: Context
) : WearManager, MessageClient.OnMessageReceivedListener {

    override fun updateTrips(trips: List<WearTrip>) {
        val dataClient = Wearable.getDataClient(context)

        // The same string resource serves as both the data item path and the key of the JSON entry
        // inside its map.
        val putDataReq = PutDataMapRequest.create(context.getString(R.string.wear_path_trips)).apply {
            dataMap.putString(context.getString(R.string.wear_path_trips), tripsToJson(trips))
            // Random entry so every put is seen as a changed data item
            dataMap.putString(Random.nextInt().toString(), Random.nextInt().toString())
        }.asPutDataRequest()

        dataClient.putDataItem(putDataReq)
    }

    override suspend fun requestPermissions() {
        // The watch link needs no runtime permission.
    }

    override suspend fun addMessageListener(messageReceiver: WearMessageReceiver) {
        this.messageReceiver = messageReceiver
        Wearable.getMessageClient(context).addListener(this)
    }

    /**
     * Clears the stored receiver whatever argument is passed, then unregisters this object from
     * the message client.
     */
    override suspend fun removeMessageListener(messageReceiver: WearMessageReceiver) {
        this.messageReceiver = null
        Wearable.getMessageClient(context).removeListener(this)
    }

    override fun onMessageReceived(event: MessageEvent) {
        if (event.path == context.getString(R.string.wear_msg_action)) {
            // Any decoding or parsing failure yields null, and the receiver is still called with
            // that null action.
            val action: WearAction<WearTrip>? = kotlin.runCatching {
                val json = String(event.data, Charset.forName("UTF-8"))
                Gson().fromJson<WearAction<WearTrip>>(json, object : TypeCapture<WearAction<WearTrip>>() {}.getType())
            }.getOrNull()

            messageReceiver?.onAction(action)
        }
    }

    private fun tripsToJson(trips: List<WearTrip>): String {
        // If serialization fails, an empty string is stored as the trips entry.
        return kotlin.runCatching { Gson().toJson(trips) }.getOrDefault("")
    }

    private var messageReceiver: WearMessageReceiver? = null
}
