package app.text

import android.content.Context
import com.priravik.base.R

/** The prompt for a route place the client still has to fill in. */
object OrderTextFormatter {

    /**
     * [needPreciseText] asks for the departure point, otherwise for the destination. A tariff that
     * lays out its own route places ([deleteStopEnabled]) names them as points of its route.
     */
    @JvmStatic
    fun format(context: Context?, needPreciseText: Boolean, deleteStopEnabled: Boolean): String? {
        context ?: return null
        val res = when {
            needPreciseText && deleteStopEnabled -> R.string.PointOfDeparture
            needPreciseText -> R.string.WhereYouGoFrom
            deleteStopEnabled -> R.string.Destination
            else -> R.string.WhereYouGo
        }
        return context.getString(res)
    }
}
