/*
 * Declares drag-distance rotation plus decrease and zoom, whose z defaults are 1f and -1f.
 */
package com.dorvono.cce.graphics.control

interface HandlerModel {

    fun rotation(distanceX: Float, distanceY: Float)
    fun decrease(z: Float = 1f)
    fun zoom(z: Float = -1f)

}
