/*
 * Holds an ro point's code, measure name and planned measure, which supplies its figure.
 */
package com.torvinix.domain.entity.rooms.detail.room3d.points.explication

import com.torvinix.domain.entity.rooms.detail.room3d.creation.MeasureType

data class RoPoint(
    val code: String,
    val measureInPlan: MeasureType,
    val measureName: String,
)
