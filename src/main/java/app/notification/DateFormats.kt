package app.notification

import java.text.SimpleDateFormat
import java.util.Locale

/** Date formats the server reads and writes (the first pattern UiUtils parses). Each call gives a new, unshared instance. */
object DateFormats {
    fun serverFormat(): SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)

    fun getServerFormat(): SimpleDateFormat = serverFormat()

    fun serverDateFormat(): SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    fun orderDateFormat(): SimpleDateFormat = serverFormat()
}
