/*
 * Contract for a drawer that creates, resizes, draws and destroys frames.
 */
package com.dorvono.cce.graphics.drawer

interface NativeDrawer {

    fun changeFrame(width: Int, height: Int)

    fun createFrame()

    fun drawFrame()

    fun destroy()

    val absoluteFilePath: String?
}
