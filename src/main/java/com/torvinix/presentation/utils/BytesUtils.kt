/*
 * Converts a raw RGB screenshot file into packed colour ints, one per pixel, and deletes the file
 * right after reading it.
 */
package com.torvinix.presentation.utils

import android.graphics.Color

import java.io.File

fun computePixels(screenShotFilePath: String, width: Int, height: Int): IntArray {
    val byteArray = File(screenShotFilePath).readBytes()
    File(screenShotFilePath).delete()

    val result = IntArray(width * height)

    // raw RGB, three bytes per pixel
    val bytesPerPixel = 3
    for (i in 0 until byteArray.size / bytesPerPixel) {
        // Masking with 0xFF turns the signed byte into 0..255, so byte -1 becomes 255.
        val b = byteArray[i * bytesPerPixel + 2].toInt() and 0xFF
        val g = byteArray[i * bytesPerPixel + 1].toInt() and 0xFF
        val r = byteArray[i * bytesPerPixel + 0].toInt() and 0xFF

        result[i] = Color.rgb(r, g, b)
    }

    return result
}
