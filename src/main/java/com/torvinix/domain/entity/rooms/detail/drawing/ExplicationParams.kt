/*
 * Holds an explication's width and height along with a screenshot file path.
 */
package com.torvinix.domain.entity.rooms.detail.drawing

data class ExplicationParams(
    val explicationWidth: Int,
    val explicationHeight: Int,
    val screenShotFilePath: String
)
