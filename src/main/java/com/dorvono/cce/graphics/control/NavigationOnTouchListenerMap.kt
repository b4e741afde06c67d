/*
 * Turns touches on a view into calls to the native camera in CCELib. One-finger events go to a
 * GestureDetector: a drag pans the view, and a long press either picks a primitive for pickEvent
 * or, in creatingMode, sends scaled world coordinates to createListener. Two-finger events go to a
 * ZoomDetector, which steps a 1–100 percent and reports it to zoomListener. Two flags tie the
 * paths together: countPressedPick blocks long-press picking during a pinch, and
 * onePointerUppedAfterZoom blocks panning from the remaining finger until the next ACTION_DOWN.
 * The four directional button moves pan by vectors scaled with the current zoom.
 */
package com.dorvono.cce.graphics.control

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import com.dorvono.cce.CCELib
import com.dorvono.cce.model.CCEVector3
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sqrt

class NavigationOnTouchListenerMap(
    context: Context,
    private val pickEvent: (Int) -> Unit = {},
    zoomListener: (Int) -> Unit = {},
    private val createListener: (x: Float, y: Float, z: Float) -> Unit
) : CCENavigationTouchListener {


    private val detector: GestureDetector
    private val zoomDetector: ZoomDetector
    override var creatingMode: Boolean = false

    // This flag is set in onScaleEnd and cleared on ACTION_DOWN. While it is true, single-pointer
    // events skip the GestureDetector, so lifting one finger of a pinch does not turn into a pan.
    internal var onePointerUppedAfterZoom = false
    // This flag is false between onScaleBegin and onScaleEnd, so a long press during a pinch does
    // not pick.
    internal var countPressedPick = true


    // The setter silently ignores values outside 1..100. For example, zooming out from 100
    // computes 104, which is dropped, and the field stays at 100.
    var currentPercent: Int = 1
        set(value) {
            if (1 <= value && 100 >= value) {
                field = value
            }
        }

    init {
        detector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onLongPress(e: MotionEvent) {
                if (countPressedPick) {
                    pick(e)
                }
            }

            // The speed is the length of the move vector times the zoom fraction, with the
            // fraction floored at 0.05, times 0.08. For example, a move of (-6, -8) has length 10,
            // and at zoom 0.5 this gives 10 × 0.5 × 0.08 = 0.4.
            private fun speed(x: Float, y: Float): Float {
                return (
                        sqrt(
                            ((x.pow(2).toFloat() + y.pow(2)).toFloat())
                        ) *
                                max(CCELib.currentViewZoomPercent(), 0.05f) * 0.08f
                        )

            }

            // GestureDetector distances are the previous position minus the current one, so they
            // are negated and doubled here. An axis whose magnitude is under 20% of the other's is
            // zeroed, which locks near-straight drags to one axis. For example, distanceX 10 and
            // distanceY 1 give xMove -20 and yMove 0.
            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                val xMove = if (abs(distanceX) < abs(distanceY) * 0.2) 0f else -distanceX * 2
                val yMove = if (abs(distanceY) < abs(distanceX) * 0.2) 0f else -distanceY * 2
                CCELib.updateViewMove(xMove, yMove, 0f, speed(xMove, yMove))
                return false
            }
        }, Handler(Looper.getMainLooper()))

        zoomDetector = ZoomDetector().apply {
            setScaleListener(object : ZoomDetector.ScaleListener {

                override fun onScaleBegin() {

                    // The percent is seeded from the native zoom fraction, so 0.37 becomes 37.
                    currentPercent = (CCELib.currentViewZoomPercent() * 100).toInt()
                    countPressedPick = false
                }

                // Zooming in lowers the percent and zooming out raises it. The step is 4 in the
                // upper range and 1 below it. The thresholds differ: at exactly 80, zoomIn gives
                // 79, while zoomOut gives 84.
                override fun onScale(shouldZoomIn: Boolean) {
                    currentPercent = newScalePercent(currentPercent, shouldZoomIn)

                    this@apply.setScaleStep(currentPercent)

                    // The percent is only reported to the listener here. Nothing on this path
                    // changes the native zoom directly.
                    zoomListener(currentPercent)
                }

                override fun onScaleEnd() {
                    onePointerUppedAfterZoom = true
                    zoomListener(currentPercent)
                    countPressedPick = true
                }

                private fun newScalePercent(oldPercent: Int, shouldZoomIn: Boolean): Int =
                    if (shouldZoomIn) zoomIn(oldPercent) else zoomOut(oldPercent)

                private fun zoomIn(oldPercent: Int): Int =
                    if (oldPercent > 80) oldPercent - 4 else oldPercent - 1

                private fun zoomOut(oldPercent: Int): Int =
                    if (oldPercent >= 80) oldPercent + 4 else oldPercent + 1
            })
        }
    }

    // The pick runs on the main thread as a later message, outside the gesture callback. The
    // branch is chosen when that message runs, so it depends on creatingMode at that moment.
    private fun pick(e: MotionEvent) {
        Handler(Looper.getMainLooper()).post(object : Runnable {
            override fun run() {
                if (creatingMode) {
                    coordinatesByPick(
                        e.x, e.y
                    ).apply {
                        // The picked coordinates are multiplied by 1000 before reaching
                        // createListener, so 0.25 becomes 250.
                        createListener(x * 1000, y * 1000, z * 1000)
                    }
                } else {
                    val handle = CCELib.pickPrimitive(
                        e.x, e.y
                    )
                    pickEvent(handle)
                }
            }
        })
    }

    // The native array must hold at least three entries. Fewer would throw
    // ArrayIndexOutOfBoundsException here.
    private fun coordinatesByPick(x: Float, y: Float): CCEVector3 {
        CCELib.coordByPick(x, y).also {
            return CCEVector3(it[0], it[1], it[2])
        }
    }

    // The pointer count picks the handler. An ACTION_POINTER_UP event still reports both pointers,
    // so it reaches the ZoomDetector. Three or more pointers fall back to performClick and return
    // its result.
    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        if (motionEvent.action == MotionEvent.ACTION_DOWN) {
            onePointerUppedAfterZoom = false
        }
        return when (motionEvent.pointerCount) {
            1 -> {
                if (!onePointerUppedAfterZoom) detector.onTouchEvent(motionEvent)
                true
            }

            2 -> {
                zoomDetector.onTouch(motionEvent)
                true
            }

            else -> view.performClick()
        }
    }

    override fun updateZoomPercent(percent: Float) {
        CCELib.updateViewZoomPercent(percent)
    }

    // All four button moves pass the zoom fraction, floored at 0.05, to a CCEVector3 direction
    // factory, then pan through moveCameraByVector.
    override fun moveRight() {
        moveCameraByVector(
            CCEVector3.right(
                max(
                    CCELib.currentViewZoomPercent(),
                    0.05f
                )
            )
        )

    }

    override fun moveLeft() {

        moveCameraByVector(
            CCEVector3.left(
                max(
                    CCELib.currentViewZoomPercent(),
                    0.05f
                )
            )
        )

    }


    override fun moveForward() {
        moveCameraByVector(
            CCEVector3.forward(
                max(
                    CCELib.currentViewZoomPercent(),
                    0.05f
                )
            )
        )

    }

    override fun moveBack() {
        moveCameraByVector(
            CCEVector3.back(
                max(
                    CCELib.currentViewZoomPercent(),
                    0.05f
                )
            )
        )

    }

    // The speed is the square of the zoom fraction, floored at 0.1. For example, zoom 0.5 gives
    // 0.25, and zoom 0.2 gives 0.04, which is raised to 0.1.
    private fun moveCameraByVector(direction: CCEVector3) {

        var s = CCELib.currentViewZoomPercent()

        s = max(s * s, 0.1f)

        CCELib.updateViewMove(
            direction.x,
            direction.y,
            direction.z,
            s
        )
    }

}
