/*
 * Wraps the CCELib native engine: createFrame starts the engine and loads the file, changeFrame
 * resizes it, drawFrame advances it one step, and destroy kills it. Loading progress is reported
 * on the main thread through the callback.
 */
package com.dorvono.cce.graphics.drawer

import android.os.Handler
import android.os.Looper

import com.dorvono.cce.CCELib

import timber.log.Timber

class SimpleNativeDrawer(
    override val absoluteFilePath: String,
    private val progressLoadCce: (isLoad: Boolean) -> Unit
) : NativeDrawer {

    companion object {
        const val CCE_UNIN_PER_METER = 1000.0f
    }

    override fun changeFrame(width: Int, height: Int) {
        CCELib.resize(width, height)
    }

    override fun createFrame() {
        val mainHandler = Handler(Looper.getMainLooper())
        // Posts run on the main thread in queue order, so the callback receives true before false,
        // while startCCE runs on the calling thread in between.
        mainHandler.post { progressLoadCce.invoke(true) }
        startCCE()
        mainHandler.post { progressLoadCce.invoke(false) }
    }


    private fun startCCE() {
        CCELib.init("defaultFontName=PreloadedCCEFontRoboto;showHUD=false")
        // With an empty path the engine is still initialised and configured, but no file is
        // loaded.
        if (absoluteFilePath.isNotEmpty()) {
            Timber.e(absoluteFilePath)
            CCELib.loadFromFile(absoluteFilePath, CCE_UNIN_PER_METER)
            CCELib.hideBusy()
        }
        CCELib.changeDrawTransparent(true)
        CCELib.changeCullFace(false)
    }

    override fun drawFrame() {
        CCELib.step()
    }

    override fun destroy() {
        CCELib.kill()
    }


}
