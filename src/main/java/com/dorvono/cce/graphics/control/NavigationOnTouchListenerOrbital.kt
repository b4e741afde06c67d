/*
 * Sends every touch to one of two detectors by the number of fingers: one finger goes to a
 * GestureDetector whose scroll turns the view and whose long press picks, and two fingers go to
 * ZoomDetector, whose steps move a local percent that is pushed back into the detector and out to
 * zoomListener. Two flags carry state across gestures: the end of a pinch mutes the single-finger
 * path until the next ACTION_DOWN, and a running pinch blocks picking. Each pinch starts from the
 * zoom CCELib reports, so a value set through updateZoomPercent is picked up at the next pinch.
 */
package com.dorvono.cce.graphics.control

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import com.dorvono.cce.CCELib

/**
 * Degrees of rotation per button press.
 */
private const val ROTATION_STEP = 10f
/**
 * Rotation per pixel of finger movement.
 */
private const val ROTATION_PER_PIXEL = 0.3f

/**
 * Orbital navigation for the 3D view: one finger turns the camera around its target, two fingers
 * pinch the zoom and a long press picks an object. The zoom goes through zoomListener as a percent
 * (1..100); the zoom bar passes the chosen value back through updateZoomPercent.
 */
class NavigationOnTouchListenerOrbital(
    context: Context,
    private val pickEvent: (Int) -> Unit = {},
    zoomListener: (Int) -> Unit = {}
) : CCENavigationTouchListener {

    // Fed only while exactly one pointer is down, so its scroll and long press never see a second
    // finger.
    private val detector: GestureDetector
    private val zoomDetector: ZoomDetector

    /**
     * The 3D view creates no points, so a long press in creating mode does nothing.
     */
    override var creatingMode: Boolean = false

    // Set when a pinch ends so the finger still down is not read as a rotation; cleared on the
    // next ACTION_DOWN.
    private var onePointerUppedAfterZoom = false
    // Cleared during a pinch so a long press cannot pick while zooming.
    private var countPressedPick = true

    // Values outside 1..100 are ignored.
    private var currentPercent: Int = 1
        set(value) {
            // The bounds keep zoom steps from leaving the range, for example at 1 a zoom in gives
            // 0, which is dropped, and the percent stays 1.
            if (value in 1..100) {
                field = value
            }
        }

    init {
        // The main-looper handler is where the detector schedules its long-press timeout, so
        // onLongPress runs on the UI thread.
        detector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onLongPress(e: MotionEvent) {
                if (countPressedPick && !creatingMode) {
                    pick(e)
                }
            }

            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                // The distances are the previous position minus the current one, so the sign is
                // flipped to follow the finger: a 10 px drag to the right gives distanceX -10 and
                // rotate(3, 0).
                rotate(-distanceX * ROTATION_PER_PIXEL, -distanceY * ROTATION_PER_PIXEL)
                return false
            }
        }, Handler(Looper.getMainLooper()))

        zoomDetector = ZoomDetector().apply {
            setScaleListener(object : ZoomDetector.ScaleListener {
                override fun onScaleBegin() {
                    // The library value is scaled by 100 and truncated, so 0.456 gives 45; a
                    // result outside 1..100 is dropped by the setter and the last percent is kept.
                    currentPercent = (CCELib.currentViewZoomPercent() * 100).toInt()
                    countPressedPick = false
                }

                // Zooming in lowers the percent: by 4 above 80, else by 1; zooming out raises it
                // the same way.
                override fun onScale(shouldZoomIn: Boolean) {
                    currentPercent = if (shouldZoomIn) {
                        // The bounds differ by one: at 81 zooming in gives 77 but at 80 it gives
                        // 79, while at 80 zooming out gives 84.
                        if (currentPercent > 80) currentPercent - 4 else currentPercent - 1
                    } else {
                        if (currentPercent >= 80) currentPercent + 4 else currentPercent + 1
                    }
                    // This refers to the ZoomDetector itself, so a lower percent gives it a
                    // shorter step distance for the rest of the pinch.
                    this@apply.setScaleStep(currentPercent)
                    // The listener is called on every step even when the setter kept the old
                    // value, for example at 1 it gets 1 again.
                    zoomListener(currentPercent)
                }

                override fun onScaleEnd() {
                    // ACTION_POINTER_UP ends the pinch while one finger stays down; without this
                    // flag that finger's next moves would reach the GestureDetector as a scroll.
                    onePointerUppedAfterZoom = true
                    zoomListener(currentPercent)
                    countPressedPick = true
                }
            })
        }
    }

    // Posted so the pick runs after the current gesture callback returns.
    private fun pick(e: MotionEvent) {
        Handler(Looper.getMainLooper()).post {
            pickEvent(CCELib.pickPrimitive(e.x, e.y))
        }
    }

    private fun rotate(horizontal: Float, vertical: Float) {
        CCELib.updateViewRotate(horizontal, vertical, 0f)
    }

    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        if (motionEvent.action == MotionEvent.ACTION_DOWN) {
            onePointerUppedAfterZoom = false
        }
        // One finger rotates, two fingers pinch; any other count is passed on as a click.
        return when (motionEvent.pointerCount) {
            1 -> {
                // While the flag is set the events are still consumed, so nothing else handles
                // them.
                if (!onePointerUppedAfterZoom) detector.onTouchEvent(motionEvent)
                true
            }

            2 -> {
                // On ACTION_POINTER_UP the lifting finger is still counted, so this branch gets
                // that event and ZoomDetector can end the pinch.
                zoomDetector.onTouch(motionEvent)
                true
            }

            else -> view.performClick()
        }
    }

    override fun updateZoomPercent(percent: Float) {
        // The value is not stored in currentPercent; onScaleBegin reads it back from CCELib.
        CCELib.updateViewZoomPercent(percent)
    }

    override fun moveRight() {
        // The buttons use the same signs as a drag, so moveRight turns like a finger moving left.
        rotate(-ROTATION_STEP, 0f)
    }

    override fun moveLeft() {
        rotate(ROTATION_STEP, 0f)
    }

    override fun moveForward() {
        rotate(0f, ROTATION_STEP)
    }

    override fun moveBack() {
        rotate(0f, -ROTATION_STEP)
    }
}
