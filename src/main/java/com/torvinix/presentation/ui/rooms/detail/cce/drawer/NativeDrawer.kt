/*
 * Declares a frame lifecycle of create, draw, resize and destroy, plus a progress callback and a
 * file path.
 */
package com.torvinix.presentation.ui.rooms.detail.cce.drawer

interface NativeDrawer {
    fun createFrame()
    fun drawFrame()
    fun changeFrame(width: Int, height: Int)
    fun destroy()
    fun progressListener(listener: ((Boolean) -> Unit)?)
    fun getAbsoluteFilePath(): String?
}
