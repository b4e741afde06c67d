/*
 * Hosts a native 3D scene in a GLSurfaceView and wraps CCELib calls for the rest of the UI. Most
 * wrappers post their work to the GL thread with queueEvent. Many then block the caller on a
 * CountDownLatch until that work has run, so they can return a result or guarantee that it
 * finished. Others return at once, and a few call CCELib directly on the caller's thread. Blocking
 * calls must never be made from the GL thread itself, because await would wait for an event queued
 * behind the current one.
 */
package com.torvinix.presentation.ui.rooms.detail.cce

import android.content.Context
import android.opengl.GLSurfaceView
import android.util.AttributeSet
import com.dorvono.cce.CCELib
import com.dorvono.cce.graphics.control.CCENavigationTouchListener
import com.dorvono.cce.model.CCEVector3
import com.dorvono.cce.model.Color
import com.dorvono.cce.model.Ruler
import com.dorvono.cce.model.RulerConfig
import com.torvinix.presentation.ui.rooms.detail.cce.drawer.NativeDrawer
import java.util.ArrayList
import timber.log.Timber

class CCEView(private val drawer: NativeDrawer, context: Context, attr: AttributeSet? = null): GLSurfaceView(context, attr) {

    init {
        // This asks for 8-bit red, green and blue, no alpha, a 16-bit depth buffer and no stencil;
        // GLSurfaceView only accepts this and the client version before setRenderer is called.
        setEGLConfigChooser(8, 8, 8, 0, 16, 0)
        // Requests an OpenGL ES 3 context for the native renderer.
        setEGLContextClientVersion(3)
        setRenderer(com.torvinix.presentation.ui.rooms.detail.cce.Renderer(drawer))
    }

    fun setListener(listener: CCENavigationTouchListener) {
        setOnTouchListener(listener)
    }

    fun changeCullFace(value: Boolean) {
        CCELib.changeCullFace(value)
    }

    /**
     * A count of one plus await makes the read synchronous: the GL thread writes result and then
     * counts down, so the caller sees the updated value after await.
     */
    fun currentZoomPercent(): Float {
        val latch = java.util.concurrent.CountDownLatch(1)
        var result = 0f
        queueEvent {
            result = CCELib.currentViewZoomPercent()
            latch.countDown()
        }
        latch.await()
        return result
    }

    /**
     * Screenshots take three steps: call this first, then poll readyForScreenShot until it is
     * true, then read the bytes with screenShot.
     */
    fun prepareForScreenShot(){
        val latch = java.util.concurrent.CountDownLatch(1)
        queueEvent {
            CCELib.requestViewPortPixels()
            latch.countDown()
        }
        latch.await()
    }

    /**
     * Every read of this property blocks until the GL thread has asked CCELib whether the
     * requested pixels are ready.
     */
    val readyForScreenShot: Boolean
        get() {
            var result = false
            val latch = java.util.concurrent.CountDownLatch(1)
            queueEvent {
                result = CCELib.isViewPortPixelsReady()
                latch.countDown()
            }
            latch.await()
            return result
        }

    /**
     * The result stays null only if CCELib returns null; it is always assigned before the latch
     * opens.
     */
    fun screenShot(): ByteArray? {
        var result: ByteArray? = null
        val latch = java.util.concurrent.CountDownLatch(1)
        queueEvent {
            result = CCELib.getViewPortPixels()
            latch.countDown()
        }
        latch.await()
        return result
    }

    fun resetScene() {
        val latch = java.util.concurrent.CountDownLatch(1)
        queueEvent {
            CCELib.resetScene()
            latch.countDown()
        }
        latch.await()
    }

    /**
     * Written only from events on the GL thread; it is null until the first selection, and 0 means
     * the selection was cleared.
     */
    var currentHandle: Int? = null
        private set

    /**
     * Handle 0 clears the selection and also removes the rulers, so any other caller that selects
     * 0 gets the same reset.
     */
    fun selectElementByHandleBlocking(handle: Int) {
        val latch = java.util.concurrent.CountDownLatch(1)
        queueEvent {
            currentHandle = handle
            CCELib.selectElementByHandle(handle)
            if (handle == 0) {
                CCELib.resetRuler()
            }
            latch.countDown()
        }
        latch.await()
    }

    /**
     * Same effect as the blocking variant, but the caller may continue before the selection has
     * changed.
     */
    fun selectElementByHandle(handle: Int) {
        queueEvent {
            currentHandle = handle
            CCELib.selectElementByHandle(handle)
            if (handle == 0) {
                CCELib.resetRuler()
            }
        }
    }

    /**
     * Adds to the current selection without touching currentHandle, so that field still holds the
     * last single selection.
     */
    fun addSelectionByHandle(handle: Int) {
        queueEvent {
            CCELib.addElementToSelectedByHandle(handle)
        }
    }

    /**
     * Every coordinate is divided by 1000 and widened to Double; for example, x = 1500f reaches
     * CCELib as 1.5.
     */
    fun movePrimitive(handle: Int, x: Float, y: Float, z: Float) {
        val latch = java.util.concurrent.CountDownLatch(1)
        queueEvent {
            CCELib.movePrimitive(handle, x / 1000.0, y / 1000.0, z / 1000.0)
            latch.countDown()
        }
        latch.await()
    }

    /**
     * Clears the selection like selectElementByHandle(0), but leaves the rulers in place and does
     * not wait.
     */
    fun removeAllHighlightings() {
       queueEvent {
           currentHandle = 0
           CCELib.selectElementByHandle(0)
       }
    }

    fun objectHandleByUUID(uuid: String): Int {
        val latch = java.util.concurrent.CountDownLatch(1)
        var result = 0
        queueEvent {
            result = CCELib.objectHandleByUUID(uuid)
            latch.countDown()
        }
        latch.await()
        return result
    }

    fun primitiveNormalSize(): Float {
        val latch = java.util.concurrent.CountDownLatch(1)
        var result = 0f
        queueEvent {
            result = CCELib.primitiveNormalSize()
            latch.countDown()
        }
        latch.await()
        return result
    }

    fun removePrimitive(handle: Int) {
        queueEvent {
            CCELib.removePrimitive(handle)
        }
    }

    /**
     * Runs on the caller's thread; the !! throws if CCELib returns null, and the array must hold
     * at least three values.
     */
    fun sceneSize(): CCEVector3 {
        val result = CCELib.sceneSize()!!
        return CCEVector3(result[0], result[1], result[2])
    }

    /**
     * Re-adds the primitive under the same uuid with the new colour, then looks up its handle
     * again and returns it, since the caller's old handle is no longer the one to use.
     */
    fun recolorPrimitive(info: PrimitiveInfo, newColor: Color): Int {
        val oldHandel = objectHandleByUUID(info.uuid)
        val latch = java.util.concurrent.CountDownLatch(1)
        queueEvent {
            removePrimitive(oldHandel)
            CCELib.addPrimitive(
                info.uuid,
                convertPrimitiveType(info.type),
                info.position.x,
                info.position.y,
                info.position.z,
                info.rotation.x,
                info.rotation.y,
                info.rotation.z,
                info.scale.x,
                info.scale.y,
                info.scale.z,
                newColor.r,
                newColor.g,
                newColor.b
            )
            latch.countDown()
        }
        latch.await()
        return objectHandleByUUID(info.uuid)
    }

    /**
     * Logs the configuration on the GL thread, then applies it and waits until this has finished.
     */
    fun configRulers(config: RulerConfig) {
        val latch = java.util.concurrent.CountDownLatch(1)
        queueEvent {
            Timber.e(config.toString())
            CCELib.configureRuler(config)
            latch.countDown()
        }
        latch.await()
    }

    /**
     * Flattens the vectors into x, y, z triples; for example, [(1,2,3),(4,5,6)] becomes
     * [1,2,3,4,5,6].
     */
    private fun toFloatArray(vectors: List<CCEVector3>): FloatArray {
        val result = FloatArray(vectors.size * 3)
        for (i in vectors.indices) {
            result[i * 3] = vectors[i].x
            result[i * 3 + 1] = vectors[i].y
            result[i * 3 + 2] = vectors[i].z
        }
        return result
    }

    /**
     * Rulers are replaced, not appended; coordinates, labels and bottom labels are passed as
     * parallel sequences in list order.
     */
    fun setRulers(handle: Int, rulers: List<Ruler>) {
        val latch = java.util.concurrent.CountDownLatch(1)
        queueEvent {
            CCELib.resetRuler()
            val vectors = rulers.map { it.coordinates }
            CCELib.makeRuler(handle, toFloatArray(vectors), ArrayList(rulers.map { it.label }), ArrayList(rulers.map { it.bottomLabel }))
            latch.countDown()
        }
    }

    /**
     * Each speed is folded into the direction vector, while moveCameraByVector keeps its own speed
     * argument at the default 0.
     */
    fun moveRight(speed: Float = 1f) = moveCameraByVector(CCEVector3.right(speed))

    fun moveLeft(speed: Float = 1f) = moveCameraByVector(CCEVector3.left(speed))

    fun moveForward(speed: Float = 1f) = moveCameraByVector(CCEVector3.forward(speed))

    fun moveBack(speed: Float = 1f) = moveCameraByVector(CCEVector3.back(speed))

    fun addPrimitive(info: PrimitiveInfo) {
        val latch = java.util.concurrent.CountDownLatch(1)
        queueEvent {
            CCELib.addPrimitive(
                info.uuid,
                convertPrimitiveType(info.type),
                info.position.x,
                info.position.y,
                info.position.z,
                info.rotation.x,
                info.rotation.y,
                info.rotation.z,
                info.scale.x,
                info.scale.y,
                info.scale.z,
                info.color.r,
                info.color.g,
                info.color.b
            )
            latch.countDown()
        }
        latch.await()
    }

    /**
     * The latch starts at the list size and each queued event counts down once, so await returns
     * after every primitive is added; an empty list returns at once.
     */
    fun addPrimitivesArray(primitives: List<PrimitiveInfo>) {
        val latch = java.util.concurrent.CountDownLatch(primitives.size)
        for (info in primitives) {
            queueEvent {
                CCELib.addPrimitive(
                    info.uuid,
                    convertPrimitiveType(info.type),
                    info.position.x,
                    info.position.y,
                    info.position.z,
                    info.rotation.x,
                    info.rotation.y,
                    info.rotation.z,
                    info.scale.x,
                    info.scale.y,
                    info.scale.z,
                    info.color.r,
                    info.color.g,
                    info.color.b
                )
                latch.countDown()
            }
        }
        latch.await()
    }

    /**
     * Blocks until the camera has been pointed at the element with this handle.
     */
    fun focusedCameraOnObject(handle: Int) {
        val latch = java.util.concurrent.CountDownLatch(1)
        queueEvent {
            CCELib.focusCameraOnObject(handle)
            latch.countDown()
        }
        latch.await()
    }

    /**
     * Fire-and-forget: the busy indicator may appear after this method has returned.
     */
    fun showBusy(textBusy: String = "") {
        queueEvent {
            CCELib.showBusy(textBusy)
        }
    }

    fun hideBusy() {
        queueEvent {
            CCELib.hideBusy()
        }
    }

    private fun moveCameraByVector(direction: CCEVector3, speed: Float = 0f) {
        queueEvent {
            CCELib.updateViewMove(direction.x, direction.y, direction.z, speed)
        }
    }

    /**
     * Unlike currentZoomPercent, this calls CCELib directly on the caller's thread instead of
     * queueing the call.
     */
    fun updateZoomPercent(percent: Float) {
        CCELib.updateViewZoomPercent(percent)
    }

    override fun onPause() {
        // The drawer must be destroyed on the GL thread before the surface pauses
        val latch = java.util.concurrent.CountDownLatch(1)
        queueEvent {
            drawer.destroy()
            latch.countDown()
        }
        latch.await()
        super.onPause()
    }

    /**
     * Converts a screen position into a scene coordinate by picking, on the caller's thread;
     * CCELib must return at least three floats.
     */
    fun coordByPick(x: Float, y: Float): CCEVector3 {
        val coordArray = CCELib.coordByPick(x, y)
        return CCEVector3(coordArray[0], coordArray[1], coordArray[2])
    }

    fun getCameraPos(): CCEVector3 {
        val coordArray = CCELib.getCameraPos()
        return CCEVector3(coordArray[0], coordArray[1], coordArray[2])
    }

    fun getCameraTarget(): CCEVector3 {
        val coordArray = CCELib.getCameraTarget()
        return CCEVector3(coordArray[0], coordArray[1], coordArray[2])
    }

    /**
     * Camera setters and getters pack or unpack x, y and z as a three-float array for CCELib.
     */
    fun setCameraPos(coords: CCEVector3) {
        val array = floatArrayOf(coords.x, coords.y, coords.z)
        CCELib.setCameraPos(array)
    }

    fun setCameraTarget(coords: CCEVector3) {
        val array = floatArrayOf(coords.x, coords.y, coords.z)
        CCELib.setCameraTarget(array)
    }

    /**
     * Each shape maps to one CCELib primitive constant in convertPrimitiveType, which must be
     * updated when a shape is added.
     */
    sealed class Shape {
        object Cube: Shape()
        object Sphere: Shape()
        object Tetrahedron: Shape()
        object Octahedron: Shape()
        object Arrow: Shape()
        object Star: Shape()
        object CubicStar: Shape()
        object Diamond: Shape()
    }

    data class CCEVector4(var x: Float, var y: Float, var z: Float, var w: Float) {
        /**
         * Fills all four components with one value; the no-argument form gives (0, 0, 0, 0).
         */
        constructor(value: Float) : this(value, value, value, value)
        constructor() : this(0f)
    }

    /**
     * Only uuid is required; the scale default gives size 1 on every axis.
     */
    data class PrimitiveInfo(
        var uuid: String,
        var type: Shape = Shape.Sphere,
        var position: CCEVector3 = CCEVector3(),
        var rotation: CCEVector3 = CCEVector3(),
        var scale: CCEVector3 = CCEVector3(1f),
        var color: Color = Color(0.12f, 0.25f, 0.75f),
    )

    /**
     * The when covers every subclass of the sealed class, so it needs no else branch; .type
     * extracts the value that CCELib.addPrimitive expects.
     */
    private fun convertPrimitiveType(type: Shape) = when (type) {
        is Shape.Cube -> CCELib.CCEPrimitives.CCE_PRIMITIVE_CUBE
        is Shape.Arrow -> CCELib.CCEPrimitives.CCE_PRIMITIVE_ARROW
        is Shape.Octahedron -> CCELib.CCEPrimitives.CCE_PRIMITIVE_OCTAHEDRON
        is Shape.Sphere -> CCELib.CCEPrimitives.CCE_PRIMITIVE_SPHERE
        is Shape.Tetrahedron -> CCELib.CCEPrimitives.CCE_PRIMITIVE_TETRAHEDRON
        is Shape.CubicStar -> CCELib.CCEPrimitives.CCE_PRIMITIVE_CUBIC_STAR
        is Shape.Diamond -> CCELib.CCEPrimitives.CCE_PRIMITIVE_DIAMOND
        is Shape.Star -> CCELib.CCEPrimitives.CCE_PRIMITIVE_STAR
    }.type
}
