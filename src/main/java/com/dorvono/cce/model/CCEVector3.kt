/*
 * Mutable 3D vector; the companion helpers build single-axis vectors, e.g. left(2f) is (2,0,0) and
 * right(2f) is (-2,0,0).
 */
package com.dorvono.cce.model

data class CCEVector3(
    var x: Float,
    var y: Float,
    var z: Float
) {
    constructor(value: Float) : this(value, value, value)
    constructor() : this(0f)

    companion object {
        fun left(speed: Float) = CCEVector3(speed, 0f, 0f)

        fun right(speed: Float) = CCEVector3(-speed, 0f, 0f)

        fun forward(speed: Float) = CCEVector3(0f, speed, 0f)

        fun back(speed: Float) = CCEVector3(0f, -speed, 0f)
    }
}
