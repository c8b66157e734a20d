package app.ext

import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.priravik.base.R

/** The app's accent colour on the notification's icon and header. */
fun NotificationCompat.Builder.applyStyle(context: Context): NotificationCompat.Builder =
    setColor(ContextCompat.getColor(context, R.color.Accent))

/** The title as the custom notification layouts show it: bold (HTML). */
fun String.styledTitle(): String = if (isEmpty()) this else "<b>$this</b>"

/** The content as HTML, keeping its line breaks. */
fun String.styledContent(): String = replace("\r\n", "<br/>").replace("\n", "<br/>")
