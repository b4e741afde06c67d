/*
 * Reads and writes the system screen brightness and its auto/manual mode through Settings.System,
 * using the injected context's content resolver. When a setting is missing, reads fall back to
 * fixed defaults and log the exception instead of failing: full brightness for the level and
 * automatic for the mode. Writes go to system settings, which need the write-settings grant that
 * hasPermission reports.
 */
package com.torvinix.presentation.utils

import android.content.Context
import android.provider.Settings

import javax.inject.Inject

class BrightnessProvider @Inject constructor(private val context: Context) {
    companion object {
        const val MAX_BRIGHTNESS_VALUE = 255
    }

    /**
     * Also true when the mode setting can't be read, because brightnessMode falls back to
     * automatic.
     */
    val isAuto: Boolean
        get() = Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC == brightnessMode

    fun setAutomaticBrightness() {
        Settings.System.putInt(
            context.contentResolver,
            Settings.System.SCREEN_BRIGHTNESS_MODE,
            Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
        )
    }

    fun setManualBrightness() {
        Settings.System.putInt(
            context.contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
            Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
        )
    }

    fun getBrightness(): Int {
        return try {
            Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS)
        } catch (ignored: Settings.SettingNotFoundException) {
            ignored.printStackTrace()
            // Returned when SCREEN_BRIGHTNESS is absent, so callers see full brightness rather
            // than an error.
            MAX_BRIGHTNESS_VALUE
        }
    }

    fun setBrightness(value: Int) {
        try {
            Settings.System.putInt(
                context.contentResolver,
                Settings.System.SCREEN_BRIGHTNESS,
                value
            )
        } catch (ignored: Settings.SettingNotFoundException) {
            ignored.printStackTrace()
        }
    }

    fun hasPermission(): Boolean {
        return Settings.System.canWrite(context)
    }

    private val brightnessMode: Int
        get() = try {
            Settings.System.getInt(
                context.contentResolver,
                Settings.System.SCREEN_BRIGHTNESS_MODE
            )
        } catch (ignored: Settings.SettingNotFoundException) {
            ignored.printStackTrace()
            Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
        }
}
