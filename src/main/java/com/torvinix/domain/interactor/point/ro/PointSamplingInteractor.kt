/*
 * Wraps PointSamplingRepository calls as streams of PointSamplingPartialState. initPointSampling
 * merges the starting measure with the last stored one. Each edit copies the current
 * SamplingMeasure with one field replaced, stores it, and emits what the repository returns.
 */
package com.torvinix.domain.interactor.point.ro

import com.torvinix.domain.entity.rooms.detail.room3d.points.PointMeasure
import com.torvinix.domain.entity.rooms.detail.room3d.points.sampling.PointSamplingPartialState
import com.torvinix.domain.repository.PointSamplingRepository

import io.reactivex.Observable

import javax.inject.Inject

class PointSamplingInteractor @Inject constructor(
    private val repository: PointSamplingRepository
) {

    /**
     * This stream never fails and never completes empty, because a missing last measure and a
     * failing one both become LastSamplingNotPresent.
     */
    fun getLastSampling(): Observable<PointSamplingPartialState> {
        return repository.getLastMeasure()
            .map { PointSamplingPartialState.LastSampling(it).partial() }
            .defaultIfEmpty(PointSamplingPartialState.LastSamplingNotPresent.partial())
            .onErrorReturnItem(PointSamplingPartialState.LastSamplingNotPresent.partial())
    }

    fun initPointSampling(): Observable<PointSamplingPartialState> {
        // An empty init measure falls back to a blank SamplingMeasure. The merged last-sampling
        // items arrive in whatever order the two sources emit, and only that branch has its errors
        // replaced.
        return repository.getInitMeasure()
            .defaultIfEmpty(PointMeasure.SamplingMeasure())
            .map { PointSamplingPartialState.InitialSamplingLoaded(it).partial() }
            .mergeWith(getLastSampling())
    }

    fun editSamplingCode(
        previousSampling: PointMeasure.SamplingMeasure,
        value: String?
    ): Observable<PointSamplingPartialState> {
        return repository.changeSampling(previousSampling.copy(samplingCode = value))
            .map { PointSamplingPartialState.SamplingChanged(it) }
    }

    fun editPollutionDepth(
        previousSampling: PointMeasure.SamplingMeasure,
        value: Double?
    ): Observable<PointSamplingPartialState> {
        return repository.changeSampling(previousSampling.copy(pollutionDepth = value))
            .map { PointSamplingPartialState.SamplingChanged(it) }
    }

    fun changeLastSampling(): Observable<PointSamplingPartialState> {
        // The EditLastSampling item is emitted only after editLastSampling completes; if that call
        // fails, its error passes through instead.
        return repository.editLastSampling()
            .andThen(Observable.just(PointSamplingPartialState.EditLastSampling(true).partial()))
    }

}
