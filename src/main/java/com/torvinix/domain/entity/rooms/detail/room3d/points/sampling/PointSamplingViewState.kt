/*
 * Keeps the last and current sampling, each null until set, plus whether editing the last measure
 * is open.
 */
package com.torvinix.domain.entity.rooms.detail.room3d.points.sampling

import com.torvinix.domain.entity.rooms.detail.room3d.points.PointMeasure

data class PointSamplingViewState(
    val lastSampling: PointMeasure.SamplingMeasure? = null,
    val sampling: PointMeasure.SamplingMeasure? = null,
    val editLastMeasureOpen: Boolean = false
)
