/*
 * Holds battery and volume thresholds read by Gson, and helpers that turn device state and ride
 * timing into text for a trip screen. The alert helpers act only while a ride exists and is not
 * completed, cancelled by the client or in progress, and they compare DeviceInfo readings with the
 * thresholds. The wait helpers turn milliseconds into whole minutes with the same rounding rule
 * and print the count in local digits when LanguageHandler asks for them.
 */
package com.priravik.priravik.struct

import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import com.google.gson.annotations.SerializedName
import com.priravik.base.R
import com.priravik.tools.DeviceInfo
import app.notification.DigitConverter
import app.notification.LanguageHandler
import app.order.OrderStatus

/**
 * Both thresholds default to 0, so when a field is missing its alert fires only for a reading of 0
 * or below.
 */
data class AlertLevels(
    @field:SerializedName("LowBatteryLevel")
    val lowBatteryLevel: Int = 0,
    @field:SerializedName("LowVolumeLevel")
    val lowVolumeLevel: Int = 0
) {
    companion object AlertLevelsHelper {
        /**
         * Returns a label from R.string.settings and an intent for the system volume panel, or
         * null when the ride state, API level, volume or a missing handler rules it out; the Q
         * check guards Settings.Panel, which exists from API 29.
         */
        fun buildVolumeSettingsPanel(context: Context,
                                     ride: OrderStatus?,
                                     alertLevels: AlertLevels): Pair<String, Intent>? {
            if (ride != null
                && !ride.isCompleted
                && !ride.isCancelledByClient
                && !ride.isInProgress
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && DeviceInfo.getVolumeLevel(context) <= alertLevels.lowVolumeLevel) {

                val intent = Intent(Settings.Panel.ACTION_VOLUME)
                // resolveActivity gives null when nothing on the device handles the panel intent,
                // and then null is returned instead of an action that could not start.
                if (intent.resolveActivity(context.packageManager) != null) {
                    val name = context.getString(R.string.settings)
                    return Pair(name, intent)
                }
            }
            return null
        }

        /**
         * Picks one of three alert strings, or returns an empty string when the ride does not
         * qualify or neither level is at or below its threshold.
         */
        fun buildLowLevelAlertText(context: Context,
                                   ride: OrderStatus?,
                                   alertLevels: AlertLevels): String {
            if (ride != null
                && !ride.isCompleted
                && !ride.isCancelledByClient
                && !ride.isInProgress) {

                // The combined case is tested first, because a device low on both would otherwise
                // match the battery-only branch and never show the combined text.
                if (DeviceInfo.getBatteryLevel(context) <= alertLevels.lowBatteryLevel
                    && DeviceInfo.getVolumeLevel(context) <= alertLevels.lowVolumeLevel) {
                    return context.getString(R.string.alert_low_battery_and_volume)
                }
                if (DeviceInfo.getBatteryLevel(context) <= alertLevels.lowBatteryLevel) {
                    return context.getString(R.string.alert_low_battery)
                }
                if (DeviceInfo.getVolumeLevel(context) <= alertLevels.lowVolumeLevel) {
                    return context.getString(R.string.alert_low_volume)
                }
            }
            return ""
        }

        /** The trip screen's names for the helpers below. */
        fun getMessage(context: Context, ride: OrderStatus?, alertLevels: AlertLevels): String =
            buildLowLevelAlertText(context, ride, alertLevels)

        fun getAction(context: Context, ride: OrderStatus?, alertLevels: AlertLevels): Pair<String, Intent>? =
            buildVolumeSettingsPanel(context, ride, alertLevels)

        fun getWaitingMessage(context: Context, waitTime: Long): String = formatWaitTime(context, waitTime)

        fun pickWaitMessage(status: String,
                            driverToClientTime: Long,
                            minutesBeforeEndTrial: Int): String {
            // status may hold two messages joined by "|||": the first is a template with
            // #minutes_to_driver_in_place#, and the second is used once the minutes fall to
            // minutesBeforeEndTrial or below. Parts after the second are ignored, and a status
            // without the separator is returned unchanged.
            val messages: Array<out String> = status.split("|||").toTypedArray()
            if (messages.size > 1) {
                val totalSeconds = driverToClientTime / 1000
                val minutes = totalSeconds / 60
                val seconds = totalSeconds % 60
                // Round up past half a minute, and any remainder under the first minute
                val minutesToPay = minutes + (if (seconds > 30 || (minutes == 0L && seconds > 0)) 1 else 0)
                // With minutesBeforeEndTrial 2, a result of 3 fills the template, while a result
                // of 2 returns the second message.
                return if (minutesToPay > minutesBeforeEndTrial) {
                    val min = if (LanguageHandler.usesLocalDigits()) {
                        DigitConverter.toLocalDigits(minutesToPay.toString()).toString()
                    } else {
                        minutesToPay.toString()
                    }
                    messages[0].replace("#minutes_to_driver_in_place#", min, false)
                } else {
                    messages[1]
                }
            }
            return status
        }

        /**
         * waitTime is in milliseconds. Positive minutes give the free-waiting text, zero gives the
         * start-of-paid text alone, and negative minutes give the paid text, with the minute count
         * added to the first and last.
         */
        fun formatWaitTime(context: Context, waitTime: Long): String {
            val totalSeconds = waitTime / 1000
            val minutes = totalSeconds / 60
            val seconds = totalSeconds % 60
            // Round up past half a minute, and any remainder under the first minute
            val minutesToPay = minutes + (if (seconds > 30 || (minutes == 0L && seconds > 0)) 1 else 0)

            var message = if (minutesToPay > 0) {
                context.getString(R.string.wait_time_free)
            } else if (minutesToPay == 0L) {
                // This return leaves the function at once, so the start-of-paid message gets no
                // space or minute count added.
                return context.getString(R.string.wait_time_pay_start)
            } else {
                context.getString(R.string.wait_time_pay)
            }
            message += ' '
            // Math.abs prints the count without a minus sign, so -1 shows as 1 under the paid
            // text.
            message += context.getString(R.string.wait_time, if (LanguageHandler.usesLocalDigits()) {
                DigitConverter.toLocalDigits(Math.abs(minutesToPay).toString()).toString()
            } else {
                Math.abs(minutesToPay).toString()
            })

            return message
        }
    }
}
