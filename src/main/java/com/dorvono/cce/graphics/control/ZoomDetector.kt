/*
 * Measures the distance between the first two pointers and compares it with the distance at the
 * last step, firing one step each time the change reaches the step distance. The scaling flag
 * pairs each onScaleBegin with exactly one onScaleEnd, whichever event starts or ends the pinch.
 * The caller calls setScaleStep from onScale, so the step distance can change in the middle of a
 * pinch.
 */
package com.dorvono.cce.graphics.control

import android.view.MotionEvent
import kotlin.math.abs
import kotlin.math.hypot

private const val MIN_STEP_DISTANCE = 4f
private const val STEP_DISTANCE_PER_PERCENT = 0.2f

/**
 * Turns a two-finger pinch into discrete zoom steps: each time the distance between the fingers
 * changes by the step distance, onScale is called once, with shouldZoomIn true when the fingers
 * move apart. The step distance follows the zoom percent given by setScaleStep, so the steps get
 * finer as the view is zoomed in.
 */
class ZoomDetector {

    interface ScaleListener {
        fun onScaleBegin()
        fun onScale(shouldZoomIn: Boolean)
        fun onScaleEnd()
    }

    private var listener: ScaleListener? = null
    /**
     * Until setScaleStep is called the step distance is 4 + 100 * 0.2 = 24 px.
     */
    private var stepDistance = stepDistanceFor(100)
    /**
     * Changes only when a step fires, so slow movement adds up: with a 10 px step, two moves of 6
     * px fire once, on the second move.
     */
    private var lastSpan = 0f
    private var scaling = false

    fun setScaleListener(listener: ScaleListener) {
        this.listener = listener
    }

    /**
     * percent is the current zoom percent (1..100).
     */
    fun setScaleStep(percent: Int) {
        stepDistance = stepDistanceFor(percent)
    }

    fun onTouch(event: MotionEvent) {
        when (event.actionMasked) {
            MotionEvent.ACTION_POINTER_DOWN -> begin(event)
            MotionEvent.ACTION_MOVE -> {
                // A move that arrives before any ACTION_POINTER_DOWN starts the pinch here, and
                // that move only sets the base distance.
                if (!scaling) {
                    begin(event)
                    return
                }
                val span = span(event)
                val delta = span - lastSpan
                // At 50 % the step is 14 px, so a span going from 200 to 215 gives delta 15 and
                // onScale(true). A larger jump still fires only one step per event.
                if (abs(delta) >= stepDistance) {
                    lastSpan = span
                    listener?.onScale(delta > 0)
                }
            }
            MotionEvent.ACTION_POINTER_UP,
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> end()
        }
    }

    private fun begin(event: MotionEvent) {
        // Guards against a restart while scaling, so a repeated ACTION_POINTER_DOWN does not reset
        // lastSpan.
        if (event.pointerCount < 2 || scaling) return
        scaling = true
        lastSpan = span(event)
        listener?.onScaleBegin()
    }

    private fun end() {
        if (!scaling) return
        scaling = false
        listener?.onScaleEnd()
    }

    /**
     * Only pointers 0 and 1 are measured; a third finger is ignored.
     */
    private fun span(event: MotionEvent): Float =
        hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1))

    // 1 % gives about 4 px per step, 100 % about 24 px.
    private fun stepDistanceFor(percent: Int): Float =
        MIN_STEP_DISTANCE + percent.coerceIn(1, 100) * STEP_DISTANCE_PER_PERCENT
}
