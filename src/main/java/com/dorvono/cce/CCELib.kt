/*
 * Declares the Kotlin side of a JNI bridge into the native library "CCEJni". Every function is
 * external, so its body lives in native code, and the object's init block loads that library
 * before any of them can be called. addPrimitive returns an Int handle, and the move, scale,
 * rotate, remove, color, select and focus calls take such a handle back. The two nested enums hold
 * the Int codes that are handed across the bridge for primitive shapes and camera schemes.
 */
package com.dorvono.cce

import com.dorvono.cce.model.RulerConfig

object CCELib {

    /**
     * The init block runs on first access to the object, so the library is loaded before any
     * external call is resolved. If the library cannot be found, loadLibrary throws
     * UnsatisfiedLinkError and the object fails to initialize.
     */
    init
    {
        System.loadLibrary("CCEJni")
    }

    /**
     * Kotlin default arguments such as the empty configMap are filled in on the Kotlin side,
     * because JNI receives every parameter explicitly.
     */
    external fun init(configMap: String = "")
    external fun kill()
    external fun resize(width: Int, height: Int)
    external fun step()

    //scene
    external fun sceneSize(): FloatArray?
    external fun resetScene()
    external fun resetRuler()
    external fun clearScene()

    //objects
    external fun addPrimitive(
        uuid: String,
        primitiveType: Int = CCEPrimitives.CCE_PRIMITIVE_SPHERE.type,
        posX: Float = 0F,
        posY: Float = 0F,
        posZ: Float = 0F,
        rotX: Float = 0F,
        rotY: Float = 0F,
        rotZ: Float = 0F,
        scaX: Float = 1F,
        scaY: Float = 1F,
        scaZ: Float = 1F,
        colorR: Float = .5F,
        colorG: Float = .5F,
        colorB: Float = .5F
    ): Int


    /**
     * The handle parameter here and in the following calls is the Int that addPrimitive returns or
     * that the pick functions report.
     */
    external fun scalePrimitive(handle: Int, w: Double, h: Double, l: Double)
    external fun movePrimitive(handle: Int, x: Double, y: Double, z: Double)
    external fun rotatePrimitive(handle: Int, y: Double, p: Double, r: Double)
    external fun removePrimitive(handle: Int)
    external fun primitiveNormalSize(): Float

    external fun setColorToElementByHandle(handle: Int, colorRed: Float, colorGreen: Float, colorBlue: Float)

    //camera
    external fun updateViewZoom(z: Float)
    /**
     * Speed defaults to 0f. NavigationOnTouchListenerMap always passes its own computed speed
     * instead.
     */
    external fun updateViewMove(x: Float, y: Float, z: Float, speed: Float = 0f)
    external fun updateViewRotate(x: Float, y: Float, z: Float)
    /**
     * Callers in this document treat the result as a fraction. The touch listener multiplies it by
     * 100 to seed its whole-number percent, and it floors the value at 0.05 before using it for
     * movement.
     */
    external fun currentViewZoomPercent(): Float
    external fun updateViewZoomPercent(z: Float)
    external fun getCameraPos(): FloatArray
    external fun setCameraPos(coords: FloatArray)
    external fun getCameraTarget(): FloatArray
    external fun setCameraTarget(coords: FloatArray)
    external fun changeCameraScheme(cameraScheme: Int): Int
    external fun сurentCameraScheme(): Int

    //load
    external fun loadFromFile(path: String, uninPerMeter: Float): Boolean

    //pick
    external fun pickPrimitive(x: Float, y: Float): Int
    external fun pickElement(x: Float, y: Float): Int
    external fun addElementToSelectedByHandle(handle: Int)
    external fun selectElementsByHandles(handle: IntArray)
    external fun selectElementByHandle(handle: Int)
    external fun clearSelected()
    /**
     * The touch listener reads indices 0, 1 and 2 of this array as x, y and z.
     */
    external fun coordByPick(x: Float, y: Float): FloatArray

    //busy
    external fun showBusy(textBusy: String = "")
    external fun hideBusy()

    //settings
    external fun changeCullFace(value: Boolean)
    external fun changeSelectGroup(value: Boolean)
    external fun changeDrawAABB(value: Boolean)
    external fun changeDrawRay(value: Boolean)
    external fun changeDrawTransparent(value: Boolean)
    external fun configureRuler(config: RulerConfig)

    external fun versionString(): String

    external fun focusCameraOnObject(handle: Int)

    external fun objectHandleByUUID(uuid: String): Int

    external fun makeRuler(handle: Int, coords: FloatArray, topLabels: ArrayList<String>, bottomLabels: ArrayList<String>)


    external fun requestViewPortPixels()
    external fun getViewPortPixels(): ByteArray
    external fun isViewPortPixelsReady(): Boolean


    /**
     * The type value is what addPrimitive's primitiveType parameter carries. The sphere code is
     * that parameter's default.
     */
    enum class CCEPrimitives(val type: Int) {
        CCE_PRIMITIVE_CUBE(0x0),
        CCE_PRIMITIVE_SPHERE(0x1),
        CCE_PRIMITIVE_TETRAHEDRON(0x2),
        CCE_PRIMITIVE_OCTAHEDRON(0x3),
        CCE_PRIMITIVE_ARROW(0x4),
        CCE_PRIMITIVE_STAR(0x5),
        CCE_PRIMITIVE_CUBIC_STAR(0x6),
        CCE_PRIMITIVE_DIAMOND(0x7),
    }

    /**
     * These codes start at 0x1, while CCEPrimitives starts at 0x0.
     */
    enum class CCECameraScheme(val type: Int) {
        CCE_VIEW_SCHEME_MAP(0x1),
        CCE_VIEW_SCHEME_ORBITAL(0x2),
        CCE_VIEW_SCHEME_TRACKBALL(0x3),
    }
}
