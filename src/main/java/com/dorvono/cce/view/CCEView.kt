/*
 * Hosts native 3D scene rendering in a GLSurfaceView whose Renderer wraps the given NativeDrawer,
 * and forwards scene, selection, ruler, camera and screenshot commands to CCELib. Most commands
 * are posted with queueEvent so the native calls run on the GL thread; many then block the caller
 * on a CountDownLatch until that block finishes, copying any result out through a captured local
 * var. currentHandle mirrors the selection and is written only inside queued blocks. Capturing
 * pixels is split into a request call, a readiness query and a fetch call, while the camera
 * getters and setters and updateZoomPercent call CCELib directly on the calling thread.
 */
package com.dorvono.cce.view

import android.content.Context
import android.opengl.GLSurfaceView
import android.util.AttributeSet
import com.dorvono.cce.CCELib
import com.dorvono.cce.graphics.control.CCENavigationTouchListener
import com.dorvono.cce.graphics.drawer.NativeDrawer
import com.dorvono.cce.model.CCEVector3
import com.dorvono.cce.model.Color
import com.dorvono.cce.model.Ruler
import com.dorvono.cce.model.RulerConfig
import timber.log.Timber
import java.util.concurrent.CountDownLatch

class CCEView (
    private val drawer: NativeDrawer,
    context: Context?,
    attr: AttributeSet? = null
) : GLSurfaceView(context, attr) {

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

    /**
     * Mutable four-component vector; the one-argument constructor copies the value into all of x,
     * y, z and w, and the no-argument one yields all zeros.
     */
    data class CCEVector4(
        var x: Float,
        var y: Float,
        var z: Float,
        var w: Float,
    ) {
        constructor(value: Float): this(
            x = value,
            y = value,
            z = value,
            w = value,
        )

        constructor(): this(0f)
    }

    /**
     * Describes one primitive for addPrimitive, addPrimitivesArray and recolorPrimitive; unless
     * overridden it is a sphere at the origin with no rotation, unit scale and a fixed blue-ish
     * color, while uuid has no default.
     */
    data class PrimitiveInfo (
        var uuid: String,
        var type: Shape = Shape.Sphere,
        var position: CCEVector3 = CCEVector3(),
        var rotation: CCEVector3 = CCEVector3(),
        var scale: CCEVector3 = CCEVector3(1f),
        var color: Color = Color(0.12f, 0.25f, 0.75f)
    )

    private var pickingListener: ((Int?) -> Unit)? = null

    var currentHandle: Int? = null
        private set

    /**
     * setEGLConfigChooser and setEGLContextClientVersion must both come before setRenderer,
     * because GLSurfaceView rejects them once a renderer is set; the chooser asks for 8-bit RGB,
     * no alpha, a 16-bit depth buffer and no stencil.
     */
    init {
        // Configure EGL context before the renderer is set
        setEGLConfigChooser(8, 8, 8, 0, 16, 0)
        setEGLContextClientVersion(3)
        setRenderer(com.dorvono.cce.view.Renderer(drawer))
    }

    fun setListener(listener: CCENavigationTouchListener) {
        setOnTouchListener(listener)
    }

    fun setPickingListener(listener: (Int?) -> Unit) {
        pickingListener = listener
    }

    // MARK: - Public API
    fun currentZoomPercent(): Float {
        var currentPercent = 0.0f
        // Every blocking method below must not be called from the GL thread itself: await would
        // then wait for a block that can only run on that same thread, so it would never return.
        val countDownLatch = CountDownLatch(1)

        queueEvent {
            // The result is written on the GL thread and read after await, so the caller sees the
            // value the native call produced.
            currentPercent = CCELib.currentViewZoomPercent()
            countDownLatch.countDown()
        }

        countDownLatch.await()
        return currentPercent
    }

    /**
     * Only asks CCELib to request the viewport pixels; the bytes come later from screenShot, and
     * getReadyForScreenShot reports whether they are ready.
     */
    fun prepareForScreenShot() {
        val countDownLatch = CountDownLatch(1)
        queueEvent {
            CCELib.requestViewPortPixels()
            countDownLatch.countDown()
        }
        countDownLatch.await()
    }

    fun getReadyForScreenShot(): Boolean {
        var isReady = false
        val countDownLatch = CountDownLatch(1)
        queueEvent {
            isReady = CCELib.isViewPortPixelsReady()
            countDownLatch.countDown()
        }

        countDownLatch.await()
        return isReady
    }

    fun screenShot(): ByteArray? {
        val countDownLatch = CountDownLatch(1)

        var shot: ByteArray? = null

        queueEvent {
            shot = CCELib.getViewPortPixels()
            countDownLatch.countDown()
        }

        countDownLatch.await()
        return shot
    }

    fun resetScene() {
        val countDownLatch = CountDownLatch(1)
        queueEvent {
            CCELib.resetScene()
            countDownLatch.countDown()
        }
        countDownLatch.await()
    }

    /**
     * Same work as selectElementByHandle, but returns only after the selection has been applied on
     * the GL thread.
     */
    fun selectElementByHandleBlocking(
        handle: Int,
    ) {
        val countDownLatch = CountDownLatch(1)
        queueEvent {
            currentHandle = handle
            CCELib.selectElementByHandle(handle)
            // Handle 0 is treated here as no selection: removeAllHighlightings stores 0 too, and
            // selecting it also clears the ruler.
            if (handle == 0) {
                CCELib.resetRuler()
            }
            countDownLatch.countDown()
        }
        countDownLatch.await()
    }

    /**
     * Returns at once; currentHandle changes only when the queued block runs, so reading it right
     * after this call can still give the old handle.
     */
    fun selectElementByHandle(
        handle: Int,
    ) {
        queueEvent {
            currentHandle = handle
            CCELib.selectElementByHandle(handle)

            if (handle == 0) {
                CCELib.resetRuler()
            }
        }
    }

    fun addSelectionByHandle(
        handle: Int,
    ) {
        queueEvent {
            CCELib.addElementToSelectedByHandle(handle)
        }
    }



    fun movePrimitive(
        handle: Int,
        x: Float,
        y: Float,
        z: Float
    ) {
        val countDownLatch = CountDownLatch(1)

        queueEvent {
            // Callers pass values 1000 times larger than the units CCELib takes, e.g. x = 250f
            // becomes 0.25 as a Double.
            CCELib.movePrimitive(handle, x/1000.0, y/1000.0, z/1000.0)
            countDownLatch.countDown()
        }

        countDownLatch.await()
    }

    fun removeAllHighlightings() {

        queueEvent {
            currentHandle = 0
            CCELib.clearSelected()
        }
    }

    fun focuseCameraOnObject(
        handle: Int
    ) {
        queueEvent {
            CCELib.focusCameraOnObject(handle)
        }
    }

    /**
     * Blocks until the GL thread has looked up the handle for the uuid and returns whatever CCELib
     * gives back.
     */
    fun objectHandleByUUID(uuid: String): Int {
        val countDownLatch = CountDownLatch(1)

        var resultHandle = 0

        queueEvent {
            resultHandle =
                CCELib.objectHandleByUUID(uuid)
            countDownLatch.countDown()
        }

        countDownLatch.await()
        return resultHandle
    }

    fun primitiveNormalSize(): Float {
        val countDownLatch = CountDownLatch(1)

        var result = 0.0f

        queueEvent {
            result =
                CCELib.primitiveNormalSize()
            countDownLatch.countDown()
        }

        countDownLatch.await()
        return result
    }

    fun removePrimitive(handle: Int) {
        queueEvent {
            CCELib.removePrimitive(handle)
        }
    }

    /**
     * Looks up the current handle first, rebuilds the primitive with the same uuid, geometry and
     * shape but the new color, then returns the handle found for that uuid afterwards, which can
     * differ from the old one.
     */
    fun recolorPrimitive(info: PrimitiveInfo, newColor: Color): Int {

        // This lookup blocks on its own latch, so it must finish before the re-adding block below
        // is queued.
        val oldHandel = objectHandleByUUID(info.uuid)

        val countDownLatch = CountDownLatch(1)

        queueEvent {
            removePrimitive(oldHandel)
            CCELib.addPrimitive(
                info.uuid,
                convertPrimitiveType(info.type),
                info.position.x, info.position.y, info.position.z,
                info.rotation.x, info.rotation.y, info.rotation.z,
                info.scale.x, info.scale.y, info.scale.z,
                newColor.r, newColor.g, newColor.b,
            )
            countDownLatch.countDown()
        }
        countDownLatch.await()
        return objectHandleByUUID(info.uuid)
    }

    fun configRulers(
        config: RulerConfig
    ) {
        val countDownLatch = CountDownLatch(1)
        queueEvent {
            Timber.e(config.toString())
            CCELib.configureRuler(config)
            countDownLatch.countDown()
        }
        countDownLatch.await()
    }

    fun setRulers(
        handle: Int,
        rulers: List<Ruler>
    ) {
        // Packs points as x, y, z triples in order, e.g. (1,2,3) and (4,5,6) become [1,2,3,4,5,6];
        // an empty list gives an empty array.
        fun List<CCEVector3>.toFlattenPoints(): FloatArray {
            return FloatArray(this.size * 3).also { array ->
                this.forEachIndexed { index, element ->
                    array [ index*3 ] = element.x
                    array [ index*3 + 1 ] = element.y
                    array [ index*3 + 2 ] = element.z
                }
            }
        }

        val countDownLatch = CountDownLatch(1)

        queueEvent {
            // The existing ruler is cleared before the new one is built, so each call replaces any
            // earlier rulers instead of adding to them.
            CCELib.resetRuler()
            val points = rulers.map { it.coordinates }.toFlattenPoints()
            // Labels are copied into java.util.ArrayList because that concrete type is what
            // makeRuler receives; the i-th label lines up with the i-th point triple.
            val topLabels = java.util.ArrayList(rulers.map { it.label })
            val bottomLabels = java.util.ArrayList(rulers.map { it.bottomLabel })

            CCELib.makeRuler(handle, points, topLabels, bottomLabels)
            countDownLatch.countDown()
        }
    }

    fun moveRight(speed: Float = 1.0f) {
        // The speed scales the direction vector itself; moveCameraByVector is then called without
        // its own speed, so updateViewMove receives 0 as its last argument.
        moveCameraByVector(CCEVector3.right(speed))
    }

    fun moveLeft(speed: Float = 1.0f) {
        moveCameraByVector(CCEVector3.left(speed))
    }

    fun moveForward(speed: Float = 1.0f) {
        moveCameraByVector(CCEVector3.forward(speed))
    }

    fun moveBack(speed: Float = 1.0f) {
        moveCameraByVector(CCEVector3.back(speed))
    }

    fun addPrimitive(info: PrimitiveInfo) {
        val countDownLatch = CountDownLatch(1)
        queueEvent {

            CCELib.addPrimitive(
                info.uuid,
                convertPrimitiveType(info.type),
                info.position.x, info.position.y, info.position.z,
                info.rotation.x, info.rotation.y, info.rotation.z,
                info.scale.x, info.scale.y, info.scale.z,
                info.color.r, info.color.g, info.color.b
            )

            countDownLatch.countDown()
        }

        countDownLatch.await()
    }

    fun addPrimitivesArray(primitives: List<PrimitiveInfo>) {
        // The latch counts one per primitive, so await returns only after every queued add has
        // run; with an empty list the count is 0 and await returns at once.
        val countDownLatch = CountDownLatch(primitives.size)

        for (info in primitives) {
            queueEvent {
                CCELib.addPrimitive(
                    info.uuid,
                    convertPrimitiveType(info.type),
                    info.position.x, info.position.y, info.position.z,
                    info.rotation.x, info.rotation.y, info.rotation.z,
                    info.scale.x, info.scale.y, info.scale.z,
                    info.color.r, info.color.g, info.color.b
                )

                countDownLatch.countDown()
            }
        }

        countDownLatch.await()
    }

    public fun focusedCameraOnObject(handle: Int) {
        val countDownLatch = CountDownLatch(1)

        queueEvent {
            CCELib.focusCameraOnObject(handle)
            countDownLatch.countDown()
        }

        countDownLatch.await()
    }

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

    // MARK: - Private API
    private fun moveCameraByVector(direction: CCEVector3, speed: Float = 0.0f) {
        queueEvent {
            CCELib.updateViewMove(direction.x, direction.y, direction.z, speed)
        }
    }

    fun updateZoomPercent(percent: Float) {
        // Unlike the other scene calls this runs on the caller's thread and is not queued to the
        // GL thread.
        CCELib.updateViewZoomPercent(percent)
    }

    override fun onPause() {
        val countDownLatch = CountDownLatch(1)

        // The drawer is destroyed on the GL thread, while the GL context is still current, and the
        // caller waits for it before super.onPause, which pauses the GL thread.
        queueEvent {
            drawer.destroy()
            countDownLatch.countDown()
        }

        countDownLatch.await()
        super.onPause()
    }

    internal fun convertPrimitiveType(type: Shape): Int {
        // The when has no else branch, so adding a new Shape subtype will not compile until it is
        // mapped here; the chosen constant's type is the Int passed to CCELib.
        return when(type) {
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

    fun coordByPick(x: Float, y: Float): CCEVector3 {
        // Runs on the caller's thread and expects CCELib to return at least three floats, read as
        // x, y and z; a shorter array throws an index exception.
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

    fun setCameraPos(coords: CCEVector3) {
        // The camera position is sent to CCELib as a three-element x, y, z array, in the same
        // order that getCameraPos reads it back.
        val array = floatArrayOf(coords.x, coords.y, coords.z)
        CCELib.setCameraPos(array)
    }

    fun setCameraTarget(coords: CCEVector3) {
        val array = floatArrayOf(coords.x, coords.y, coords.z)
        CCELib.setCameraTarget(array)
    }

}
