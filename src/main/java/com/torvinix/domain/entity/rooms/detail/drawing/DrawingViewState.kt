/*
 * Immutable drawing view state: a pixel array with its width and height, plus loading and event
 * flags.
 */
package com.torvinix.domain.entity.rooms.detail.drawing

data class DrawingViewState(
    val loading: Boolean = false,
    val pixels: IntArray = intArrayOf(0),
    val width: Int = 0,
    val height: Int = 0,
    val initDraw: Boolean = false,
    val drawAdded: Boolean = false
)
