package app.ext

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Opens the dialer with a number filled in; nothing happens without a number or a dialer. */
object PhoneCaller {
    fun call(context: Context, number: String?) {
        if (number.isNullOrBlank()) return
        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(number.trim())))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        runCatching { context.startActivity(intent) }
    }
}
