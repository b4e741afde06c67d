/*
 * A touch pad that turns a held touch into repeated directional callbacks. onTouchEvent copies
 * each event into a relay, and subscribeUntilNextUp samples the latest copy every 30 ms, moves to
 * the main thread and maps the pointer's angle around this view's centre to one of four listener
 * methods. A chain finishes on a lifted finger or when no pointer lies inside R.id.controls, and
 * that last event starts a fresh chain. Each chain is bound to the delegated disposables.
 */
package com.torvinix.presentation.view

import android.content.Context
import android.graphics.Point
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.jakewharton.rxrelay2.PublishRelay
import com.torvinix.presentation.R
import com.torvinix.data.system.disposables.DataDisposables
import com.torvinix.data.system.disposables.DisposablesProvider
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import kotlin.math.atan2
import kotlin.math.ceil

/**
 * Custom view for directional controls through touch.
 */
class ControlsView(context: Context,
                   attributeSet: AttributeSet) : FrameLayout(context, attributeSet), DisposablesProvider by DataDisposables() {
    interface ControlsListener {
        fun onUpPressed(event: MotionEvent)
        fun onDownPressed(event: MotionEvent)
        fun onLeftPressed(event: MotionEvent)
        fun onRightPressed(event: MotionEvent)
    }

    /**
     * Sampling period in milliseconds, so a held touch fires its listener roughly 33 times per
     * second.
     */
    private val delay = 30L
    /**
     * Holds copies made with MotionEvent.obtain, because the framework may recycle the original
     * event after dispatch.
     */
    private val touchEvents: PublishRelay<MotionEvent> = PublishRelay.create()
    var controlsListener: ControlsListener? = null

    init {
        inflate(context, R.layout.include_controls, this)
    }

    override fun onAttachedToWindow() {
        subscribeUntilNextUp()
        super.onAttachedToWindow()
    }

    /**
     * Counts pointers whose screen position lies strictly between the view's screen location and that
     * plus its size. Edges are excluded, and 0 means no pointer matched.
     */
    private fun checkInView(view: View, motionEvent: MotionEvent): Int {
        var isTouchInView = 0
        val coord = getLocationOnScreen(view)
        val origin = getLocationOnScreen(this)
        for (i in 0 until motionEvent.pointerCount) {
            // Pointer coordinates are relative to this view, so adding its screen origin compares
            // them with the target's screen location.
            val x = motionEvent.getX(i) + origin.x
            val y = motionEvent.getY(i) + origin.y
            if (x > coord.x && x < coord.x + view.width &&
                y > coord.y && y < coord.y + view.height) {
                isTouchInView++
            }
        }
        return isTouchInView
    }

    private fun subscribeUntilNextUp() {
        // withLatestFrom drops ticks until the relay emits after this subscription, so a restarted
        // chain stays idle until the next touch event arrives.
        val interval = Observable.interval(0, delay, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.computation())
                .withLatestFrom(touchEvents, BiFunction<Long, MotionEvent, MotionEvent> { _, t2 -> t2 })
                .observeOn(AndroidSchedulers.mainThread())
        val disposable = interval
                .takeUntil {
                    // takeUntil with a predicate passes the matching event downstream before
                    // completing, so the subscriber below still sees that UP or out-of-bounds
                    // event.
                    it.action == MotionEvent.ACTION_UP || checkInView(findViewById<TextView>(R.id.controls), it) == 0
                }
                .subscribe {
                    when (it.action) {
                        // The finger lifted and this chain is completing, so a new chain is
                        // started for the next touch.
                        MotionEvent.ACTION_UP -> subscribeUntilNextUp()
                        else -> {
                            if (checkInView(findViewById<TextView>(R.id.controls), it) != 0) {
                                // rawX and rawY are screen coordinates, which match the
                                // screen-based centre that getAngle uses.
                                val currentX: Double = it.rawX.toDouble()
                                val currentY: Double = it.rawY.toDouble()
                                val moveAngle: Int = getAngle(currentX, currentY)
                                // Screen y grows downward, so 90 lies below the centre: a touch
                                // straight above gives atan2 of -90, which becomes 270 and calls
                                // onUpPressed. Right covers 0 to 44 and 315 to 359.
                                if (moveAngle in 45..314) {
                                    when (moveAngle) {
                                        in 45..134 -> controlsListener?.onDownPressed(it)
                                        in 135..224 -> controlsListener?.onLeftPressed(it)
                                        in 225..314 -> controlsListener?.onUpPressed(it)
                                        else -> {
                                        }
                                    }
                                } else {
                                    controlsListener?.onRightPressed(it)
                                }
                            } else {
                                // No pointer is inside the controls view and this chain is ending,
                                // so sampling restarts.
                                subscribeUntilNextUp()
                            }
                        }
                    }
                }
        disposable.bind()
    }

    /**
     * @return Angle based on center of the currentView.
     * @param currentX click X coordinate on screen.
     * @param currentY click Y coordinate on screen.
     */
    private fun getAngle(currentX: Double, currentY: Double): Int {
        val coordinates = getLocationOnScreen(this)
        // width/2 is integer division, so on odd sizes the centre sits half a pixel toward the
        // origin.
        val centerX = coordinates.x + width/2
        val centerY = coordinates.y + height/2
        val angle = 360
        val angleDegree = Math.toDegrees(atan2(
                currentY -
                centerY,
                currentX - centerX))
        // Shifts atan2's range of -180 to 180 into 0 to 359. For -90, ceil(0.25) is 1 and adds 360
        // to give 270; for 90, ceil(-0.25) is 0 and leaves 90.
        return (angleDegree + ceil(-angleDegree / angle) * angle).toInt()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning true claims the whole gesture, so the MOVE and UP events that the sampling
        // chain depends on keep arriving here.
        touchEvents.accept(MotionEvent.obtain(event))
        return true
    }

    override fun onDetachedFromWindow() {
        clear()
        super.onDetachedFromWindow()
    }

    private fun getLocationOnScreen(view: View): Point {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        return Point(location[0], location[1])
    }

}
