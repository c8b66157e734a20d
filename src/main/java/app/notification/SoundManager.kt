package app.notification

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import javax.inject.Inject
import javax.inject.Singleton

/** Plays the app's alert sounds (the device's notification or alarm tone), one at a time. */
@Singleton
class SoundManager @Inject constructor(private val context: Context) {

    enum class SoundType(val ringtoneType: Int) {
        MESSAGE(RingtoneManager.TYPE_NOTIFICATION),
        DRIVER_WAIT(RingtoneManager.TYPE_ALARM),
    }

    private var player: MediaPlayer? = null

    @Synchronized
    fun play(type: SoundType, loop: Boolean = false) {
        stop()
        val uri = RingtoneManager.getDefaultUri(type.ringtoneType) ?: return
        val mp = MediaPlayer()
        player = runCatching {
            mp.apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
                setDataSource(context.applicationContext, uri)
                isLooping = loop
                setOnCompletionListener { if (!loop) this@SoundManager.stop() }
                prepare()
                start()
            }
        }.onFailure { mp.release() }.getOrNull()
    }

    @Synchronized
    fun stop() {
        player?.runCatching { if (isPlaying) stop(); release() }
        player = null
    }
}
