/*
 * Sealed set of partial updates for a drawing view; each case passes a log message to the base
 * class, which keeps it private.
 */
package com.torvinix.domain.entity.rooms.detail.drawing

sealed class DrawingPartialState(private val logMessage: String) {

    /**
     * Returns this typed as the sealed base class.
     */
    fun partial() = this

    data class InitDraw(val list: IntArray, val height: Int, val width: Int) : DrawingPartialState(logMessage = "Init draw")

    data class DrawAdded(val added: Boolean) : DrawingPartialState(logMessage = "draw added $added")
}
