/*
 * Adapts the four direction buttons of a ControlsView to DrawView movement. Each press calls the
 * matching move method, ignores the MotionEvent and returns whatever that method returns.
 */
package com.torvinix.presentation.utils

import android.view.MotionEvent

import com.torvinix.presentation.view.ControlsView
import com.torvinix.presentation.view.paint.DrawView

class DrawMovementControlListener(private val drawView: DrawView) : ControlsView.ControlsListener {
    override fun onUpPressed(event: MotionEvent) = drawView.moveUp()
    override fun onDownPressed(event: MotionEvent) = drawView.moveDown()
    override fun onLeftPressed(event: MotionEvent) = drawView.moveLeft()
    override fun onRightPressed(event: MotionEvent) = drawView.moveRight()
}
