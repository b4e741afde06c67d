/*
 * Passes every frame lifecycle call (create, draw, resize, destroy) straight to one
 * SimpleNativeDrawer built for the given file path. The listener field is read only when the
 * engine reports progress, so setting or clearing it later takes effect at the next report without
 * rebuilding the drawer.
 */
package com.torvinix.presentation.ui.rooms.detail.cce.drawer

import com.dorvono.cce.graphics.drawer.SimpleNativeDrawer

/**
 * The room's CCE drawer: the engine calls are those of the library's SimpleNativeDrawer, which
 * takes its progress callback when built, so the callback given later through progressListener
 * is passed on to it.
 */
class CCENativeDrawer(pathFile: String) : NativeDrawer {

    private var progressListener: ((Boolean) -> Unit)? = null

    private val drawer = SimpleNativeDrawer(pathFile) { isLoad -> progressListener?.invoke(isLoad) }

    override fun createFrame() = drawer.createFrame()

    override fun drawFrame() = drawer.drawFrame()

    override fun changeFrame(width: Int, height: Int) = drawer.changeFrame(width, height)

    override fun destroy() = drawer.destroy()

    override fun progressListener(listener: ((Boolean) -> Unit)?) {
        progressListener = listener
    }

    override fun getAbsoluteFilePath(): String? = drawer.absoluteFilePath
}
