/*
 * Edits the sampling measure in the same pattern as the swab and radiation repositories. Callers
 * read the initial and last values, push changes through changeSampling, and then commit with
 * editLastSampling.
 */
package com.torvinix.domain.repository

import com.torvinix.domain.entity.rooms.detail.room3d.points.PointMeasure
import io.reactivex.Completable
import io.reactivex.Observable

/**
 * Sampling measure of the edited point.
 */
interface PointSamplingRepository {
    fun getLastMeasure(): Observable<PointMeasure.SamplingMeasure>

    fun changeSampling(newMeasure: PointMeasure.SamplingMeasure): Observable<PointMeasure.SamplingMeasure>

    fun getInitMeasure(): Observable<PointMeasure.SamplingMeasure>

    fun editLastSampling(): Completable
}
