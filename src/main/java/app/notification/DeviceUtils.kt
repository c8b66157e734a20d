package app.notification

import android.content.Context
import android.media.AudioManager

object DeviceUtils {
    /** The ringer is silent or on vibrate only. */
    @JvmStatic
    fun isSilentMode(context: Context?): Boolean {
        val audio = context?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return false
        return audio.ringerMode != AudioManager.RINGER_MODE_NORMAL
    }

    @JvmStatic
    fun dpToPx(context: Context, dp: Int): Int = DimensionUtils.dpToPx(context, dp)
}
