/*
 * Forwards each GLSurfaceView.Renderer callback to the NativeDrawer. Surface creation goes to
 * createFrame, size changes go to changeFrame with the new width and height, and every frame goes
 * to drawFrame.
 */
package com.torvinix.presentation.ui.rooms.detail.cce

import android.opengl.GLSurfaceView
import com.torvinix.presentation.ui.rooms.detail.cce.drawer.NativeDrawer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

class Renderer(private val drawer: NativeDrawer) : GLSurfaceView.Renderer {

    override fun onDrawFrame(gl: GL10) {
        drawer.drawFrame()
    }

    override fun onSurfaceChanged(gl: GL10, width: Int, height: Int) {
        drawer.changeFrame(width, height)
    }

    override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
        drawer.createFrame()
    }
}
