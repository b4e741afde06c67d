/*
 * Maps a packed Android colour to a CceColor by dividing each RGB channel by 255, so 0..255
 * becomes 0..1 and alpha is dropped.
 */
package com.torvinix.presentation.utils

import android.graphics.Color
import com.dorvono.cce.model.Color as CceColor

object ColorUtils {
    fun toCceColor(color: Int): CceColor {
        val red = Color.red(color) / 255f
        val green = Color.green(color) / 255f
        val blue = Color.blue(color) / 255f

        return CceColor(red, green, blue)
    }
}
