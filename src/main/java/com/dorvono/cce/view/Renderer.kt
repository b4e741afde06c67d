/*
 * GLSurfaceView invokes these three callbacks on its render thread, and each passes straight to
 * the drawer: set up on surface creation, resize with the new dimensions, draw once per frame.
 */
package com.dorvono.cce.view

import android.opengl.GLSurfaceView
import com.dorvono.cce.graphics.drawer.NativeDrawer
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
