/*
 * Lists, as a closed set of cases, the single updates to sampling state: a sampling loaded or
 * changed, a last sampling present or absent, and an edit flag.
 */
package com.torvinix.domain.entity.rooms.detail.room3d.points.sampling

import com.torvinix.domain.entity.rooms.detail.room3d.points.PointMeasure

sealed class PointSamplingPartialState {
    /**
     * Returns the receiver widened to the sealed base type, so any case can go where the base type
     * is expected.
     */
    fun partial() = this
    data class InitialSamplingLoaded(val sampling: PointMeasure.SamplingMeasure): PointSamplingPartialState()
    data class SamplingChanged(val sampling: PointMeasure.SamplingMeasure): PointSamplingPartialState()
    /**
     * A singleton carrying no data, unlike the other cases.
     */
    object LastSamplingNotPresent: PointSamplingPartialState()
    data class LastSampling(val lastSampling: PointMeasure.SamplingMeasure): PointSamplingPartialState()
    data class EditLastSampling(val show: Boolean): PointSamplingPartialState()
}
