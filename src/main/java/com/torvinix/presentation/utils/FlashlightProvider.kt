/*
 * Switches the torch of the device's first listed camera through CameraManager and tracks the
 * outcome in isFlashEnabled, which is only set here and never read back from the system.
 */
package com.torvinix.presentation.utils

import android.content.Context
import android.content.pm.PackageManager
import android.hardware.camera2.CameraManager

import javax.inject.Inject

import timber.log.Timber

class FlashlightProvider @Inject constructor(private val context: Context) {
    /**
     * Null when the camera service is unavailable; then both toggles do nothing and leave
     * isFlashEnabled as it was.
     */
    private val cameraManager: CameraManager? by lazy {
        context.getSystemService(Context.CAMERA_SERVICE) as? CameraManager
    }
    var isFlashEnabled: Boolean = false

    fun hasFlashlight(): Boolean {
        return context.packageManager
            .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)
    }

    fun turnFlashlightOn() {
        try {
            cameraManager?.let { manager ->
                val camId = manager.cameraIdList[0]
                manager.setTorchMode(camId, true)
                isFlashEnabled = true
            }
        } catch (t: Throwable) {
            Timber.e(t)
            isFlashEnabled = false
        }
    }

    fun turnFlashlightOff() {
        try {
            cameraManager?.let { manager ->
                val camId = manager.cameraIdList[0]
                manager.setTorchMode(camId, false)
                isFlashEnabled = false
            }
        } catch (t: Throwable) {
            Timber.e(t)
            isFlashEnabled = false
        }
    }
}
