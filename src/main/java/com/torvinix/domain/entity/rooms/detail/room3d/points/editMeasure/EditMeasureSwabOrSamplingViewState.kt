/*
 * Immutable swab or sampling edit state; its defaults are nothing to save, no measure and no close
 * request.
 */
package com.torvinix.domain.entity.rooms.detail.room3d.points.editMeasure

import com.torvinix.domain.entity.rooms.detail.room3d.points.PointMeasure

data class EditMeasureSwabOrSamplingViewState(
    val needToSave:Boolean=false,
    val measureInPoint: PointMeasure.MeasureInPoint?=null,
    val shouldClose:Boolean=false,
)
