/*
 * Wraps SwabRepository calls as streams of PointSwabPartialState. initSwab merges three sources:
 * the starting swab, the last stored swab, and the list of swab types. Edits copy the current
 * SwabMeasure with one field replaced. Most edits are stored through changeSwab, but setting a
 * swab type where none existed is only emitted.
 */
package com.torvinix.domain.interactor.point.ro

import com.torvinix.domain.entity.rooms.detail.room3d.points.PointMeasure
import com.torvinix.domain.entity.rooms.detail.room3d.points.SwabType
import com.torvinix.domain.entity.rooms.detail.room3d.points.swab.PointSwabPartialState
import com.torvinix.domain.repository.SwabRepository

import io.reactivex.Observable

import javax.inject.Inject

class PointSwabInteractor @Inject constructor(
    private val repository: SwabRepository
) {

    /**
     * Empty results and errors both collapse to LastSwabNotPresent, so this branch of initSwab
     * never fails.
     */
    fun getLastSwab(): Observable<PointSwabPartialState> {
        return repository.getLastMeasure()
            .map { PointSwabPartialState.LastSwabLoaded(it).partial() }
            .defaultIfEmpty(PointSwabPartialState.LastSwabNotPresent.partial())
            .onErrorReturnItem(PointSwabPartialState.LastSwabNotPresent.partial())
    }

    private fun loadSwabTypes(): Observable<PointSwabPartialState> {
        // Errors are not replaced here, so a failing type lookup fails the whole merged initSwab
        // stream.
        return repository.getSwabTypes()
            .map { PointSwabPartialState.SwabTypesLoaded(it) }
    }

    fun initSwab(): Observable<PointSwabPartialState> {
        return repository.getInitMeasure()
            .defaultIfEmpty(PointMeasure.SwabMeasure())
            .map { PointSwabPartialState.InitialSwabLoaded(it).partial() }
            .mergeWith(getLastSwab())
            .mergeWith(loadSwabTypes())
    }

    fun editSwabType(
        previousSwab: PointMeasure.SwabMeasure?,
        type: SwabType
    ): Observable<PointSwabPartialState> {
        // Without a previous swab type the change is only emitted, not stored in the repository
        return if (previousSwab?.swabType == null) {
            // Example: a null previousSwab yields a new SwabMeasure holding only the chosen type,
            // while a swab with a null type keeps its other fields and gains the type.
            val newStab = previousSwab?.copy(swabType = type)
                ?: PointMeasure.SwabMeasure(swabType = type)
            Observable.just(PointSwabPartialState.SwabChanged(newStab))
        } else {
            // This branch is reached only when previousSwab?.swabType was non-null, so
            // previousSwab is non-null here.
            repository.changeSwab(previousSwab.copy(swabType = type))
                .map { PointSwabPartialState.SwabChanged(it) }
        }
    }

    fun editSwabCode(
        previousSwab: PointMeasure.SwabMeasure,
        value: String?
    ): Observable<PointSwabPartialState> {
        return repository.changeSwab(previousSwab.copy(swabCode = value))
            .map { PointSwabPartialState.SwabChanged(it) }
    }

    fun changeLastSwab(): Observable<PointSwabPartialState> {
        return repository.editLastSwab()
            .andThen(Observable.just(PointSwabPartialState.EditLastSwab(true).partial()))
    }

}
