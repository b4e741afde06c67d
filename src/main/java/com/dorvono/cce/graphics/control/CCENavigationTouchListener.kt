/*
 * Extends Android's touch listener with four directional camera moves, a zoom-percent update and a
 * creatingMode flag.
 */
package com.dorvono.cce.graphics.control

import android.view.View

interface CCENavigationTouchListener : View.OnTouchListener {
    fun moveRight()
    fun moveLeft()
    fun moveForward()
    fun moveBack()
    fun updateZoomPercent(percent: Float)
    var creatingMode: Boolean
}
