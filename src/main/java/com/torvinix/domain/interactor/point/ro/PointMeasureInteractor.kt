/*
 * Builds measure and nucluid state streams for a point screen and its edit dialog from one
 * repository. initMeasure merges four sources: the initial measure, the last measure, the last
 * nucluid and the measure type. The measure type is concatenated with a second last-measure load,
 * so last-measure states can arrive twice. A missing or failing last value becomes a NotPresent
 * state instead of an error. The change and edit methods call the repository and map its result or
 * completion to a state.
 */
package com.torvinix.domain.interactor.point.ro

import com.torvinix.domain.entity.rooms.detail.room3d.points.PointMeasure.MeasureInPoint
import com.torvinix.domain.entity.rooms.detail.room3d.points.editMeasure.EditMeasureInPointPartialState
import com.torvinix.domain.entity.rooms.detail.room3d.points.measure.PointMeasurePartialState
import com.torvinix.domain.repository.PointMeasureRepository
import io.reactivex.Observable
import javax.inject.Inject

/**
 * Interactor to help manage data for [PointMeasurePartialState].
 */
class PointMeasureInteractor @Inject constructor(
    private val repository: PointMeasureRepository
) {

    /**
     * Gets information about last measure. If not present sends corresponding partial state.
     * @return [PointMeasurePartialState].
     */
    fun getLastMeasure(): Observable<PointMeasurePartialState> =
        repository.getLastMeasure().map {
            // An empty source falls back to LastMeasureNotPresent through switchIfEmpty. Any error
            // is replaced by the same state, so this stream ends normally.
            PointMeasurePartialState.LastMeasureLoaded(it).partial()
        }.switchIfEmpty(Observable.just(PointMeasurePartialState.LastMeasureNotPresent.partial()))
            .onErrorResumeNext ( Observable.just(PointMeasurePartialState.LastMeasureNotPresent.partial()))

    /**
     * Gets information about last nucluid. If not present sends corresponding partial state.
     * @return [PointMeasurePartialState].
     */
    fun getLastNucluid(): Observable<PointMeasurePartialState> =
        repository.getLastNucluid().map {
            // The same fallback applies here, so an empty source or an error each give
            // LastNucluidNotPresent.
            PointMeasurePartialState.LastNucluidLoaded(it).partial()
        }.switchIfEmpty(Observable.just(PointMeasurePartialState.LastNucluidNotPresent.partial()))
            .onErrorResumeNext ( Observable.just(PointMeasurePartialState.LastNucluidNotPresent.partial()))

    /**
     * concatWith subscribes to the type load only after the measure state completes, so in the
     * dialog the type state comes after the measure or NotPresent state.
     */
    fun getLastMeasureInDialog(): Observable<EditMeasureInPointPartialState> =
        repository.getLastMeasure().map {
            EditMeasureInPointPartialState.LastMeasureLoaded(it).partial()
        }.defaultIfEmpty(EditMeasureInPointPartialState.LastMeasureNotPresent.partial())
            .onErrorReturnItem(EditMeasureInPointPartialState.LastMeasureNotPresent.partial())
            .concatWith(getMeasureTypeInDialog())

    /**
     * Gets information about measure type and last measure.
     * @return [PointMeasurePartialState].
     */
    private fun getMeasureType(): Observable<PointMeasurePartialState> =
        repository.getLastMeasureType().map {
            // The last-measure load starts only after the type stream completes.
            PointMeasurePartialState.LastMeasureType(it).partial()
        }.concatWith(getLastMeasure())

    fun getMeasureTypeInDialog(): Observable<EditMeasureInPointPartialState> =
        repository.getLastMeasureType().map { EditMeasureInPointPartialState.LastMeasureType(it) }

    /**
     * Changes the measure to the new one.
     * @param newMeasure new measure.
     * @return [PointMeasurePartialState].
     */
    fun changeMeasure(newMeasure: MeasureInPoint): Observable<PointMeasurePartialState> =
        repository.changeMeasure(newMeasure).ofType(MeasureInPoint::class.java).map {
            // ofType drops any repository emission that is not a MeasureInPoint before this map.
            PointMeasurePartialState.MeasureChanged(it)
        }

    fun changeMeasureFromRounding(newMeasure: MeasureInPoint): Observable<PointMeasurePartialState> =
        repository.changeMeasure(newMeasure).ofType(MeasureInPoint::class.java).map {
            // This uses the same repository call as changeMeasure and differs only in the state
            // type it emits.
            PointMeasurePartialState.MeasureChangedFromRounding(it)
        }

    fun nucluidChanged(): Observable<PointMeasurePartialState> =
        repository.nucluidChanged().map { PointMeasurePartialState.NucluidVectorAdded(it.items) }

    /**
     * If the source completes without a MeasureInPoint, a default MeasureInPoint() is used, so one
     * InitialMeasureLoaded state is still emitted.
     */
    fun initMeasure(): Observable<PointMeasurePartialState> =
        repository.getInitMeasure().ofType(MeasureInPoint::class.java)
            .defaultIfEmpty(
                MeasureInPoint()
            )
            .map {
                PointMeasurePartialState.InitialMeasureLoaded(it).partial()
            }
            .mergeWith(getLastMeasure())
            .mergeWith(getLastNucluid())
            .mergeWith(getMeasureType())

    /**
     * EditLastMeasure(true) is emitted only after editLastMeasure completes, and an error passes
     * through with no state.
     */
    fun changeLastMeasure(): Observable<PointMeasurePartialState> = repository.editLastMeasure().andThen(
        Observable.just(PointMeasurePartialState.EditLastMeasure(true).partial())
    )

    /**
     * EditLastNucluid(true) is emitted only after editLastNucluid completes.
     */
    fun changeLastNucluid(): Observable<PointMeasurePartialState> = repository.editLastNucluid().andThen(
        Observable.just(PointMeasurePartialState.EditLastNucluid(true).partial())
    )
}
