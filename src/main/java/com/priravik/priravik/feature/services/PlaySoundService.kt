package com.priravik.priravik.feature.services

import javax.inject.Inject
import android.content.Context
import android.content.Intent
import android.os.IBinder
import app.notification.SoundManager
import debug.DebugManager

/**
 * Plays an alert sound for a push message while the app may be in the background; stopping the
 * service stops the sound.
 */
class PlaySoundService : PlaySoundServiceBase() {

    @Inject
    lateinit var debugManager: DebugManager

    @Inject
    lateinit var soundManager: SoundManager

    companion object {
        private const val EXTRA_SOUND_TYPE = "extra_sound_type"

        fun start(context: Context, type: SoundManager.SoundType) {
            runCatching {
                context.startService(Intent(context, PlaySoundService::class.java).putExtra(EXTRA_SOUND_TYPE, type.name))
            }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, PlaySoundService::class.java))
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val type = intent?.getStringExtra(EXTRA_SOUND_TYPE)
            ?.let { name -> SoundManager.SoundType.values().firstOrNull { it.name == name } }
            ?: SoundManager.SoundType.MESSAGE
        soundManager.play(type)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        soundManager.stop()
        super.onDestroy()
    }
}
