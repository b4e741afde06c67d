/*
 * Turns the four directional presses from ControlsView into CCE navigation moves: up goes forward,
 * down goes back, and left and right go sideways.
 */
package com.torvinix.presentation.utils.cce

import android.view.MotionEvent
import com.dorvono.cce.graphics.control.CCENavigationTouchListener
import com.torvinix.presentation.view.ControlsView

class ControlsListenerAdapter(private val cceNavigation: CCENavigationTouchListener) :
    ControlsView.ControlsListener {

    /**
     * The MotionEvent is never read; each press makes exactly one move call.
     */
    override fun onUpPressed(event: MotionEvent) {
        cceNavigation.moveForward()
    }

    override fun onLeftPressed(event: MotionEvent) {
        cceNavigation.moveLeft()
    }

    override fun onRightPressed(event: MotionEvent) {
        cceNavigation.moveRight()
    }

    override fun onDownPressed(event: MotionEvent) {
        cceNavigation.moveBack()
    }
}
