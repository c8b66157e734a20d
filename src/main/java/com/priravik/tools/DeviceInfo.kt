package com.priravik.tools

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.telephony.TelephonyManager

/** Device readings sent with orders and used by the trip alerts. */
object DeviceInfo {

    /** The device id is not readable by apps; nothing is sent. */
    @JvmStatic
    fun getImei(context: Context?): String? = null

    @JvmStatic
    fun getWifiSSID(context: Context?): String? = wifiInfo(context)?.ssid?.trim('"')?.takeIf { it != "<unknown ssid>" }

    @JvmStatic
    fun getWifiBSSID(context: Context?): String? = wifiInfo(context)?.bssid?.takeIf { it != "02:00:00:00:00:00" }

    @Suppress("DEPRECATION")
    private fun wifiInfo(context: Context?) = runCatching {
        (context?.applicationContext?.getSystemService(Context.WIFI_SERVICE) as? WifiManager)?.connectionInfo
    }.getOrNull()

    /** The mobile network code of the SIM operator, or -1 when unknown. */
    @JvmStatic
    fun getMNC(context: Context?): Int {
        val operator = runCatching {
            (context?.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.networkOperator
        }.getOrNull()
        return if (operator != null && operator.length > 3) operator.substring(3).toIntOrNull() ?: -1 else -1
    }

    /** Battery charge in percent, or 100 when it cannot be read. */
    @JvmStatic
    fun getBatteryLevel(context: Context): Int {
        val intent: Intent? = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = intent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        return if (level >= 0 && scale > 0) level * 100 / scale else 100
    }

    /** Ring volume in percent of its maximum, or 100 when it cannot be read. */
    @JvmStatic
    fun getVolumeLevel(context: Context): Int {
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return 100
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_RING)
        return if (max > 0) audio.getStreamVolume(AudioManager.STREAM_RING) * 100 / max else 100
    }
}
