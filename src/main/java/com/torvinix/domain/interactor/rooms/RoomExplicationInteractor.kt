/*
 * Feeds the plan screen with its explication file, the grouped points and the show-all setting.
 * getPoints works like the 3D version, but it groups points in the plane and also loads the ids of
 * room elements. The three sources are zipped into one Points state per reload.
 */
package com.torvinix.domain.interactor.rooms

import com.torvinix.domain.entity.rooms.detail.room3d.RoomExplicationPartialState
import com.torvinix.domain.entity.rooms.detail.room3d.points.explication.PointWithCoordinates
import com.torvinix.domain.repository.ExplicationRepository
import com.torvinix.domain.repository.PreoTaskExecutingChecker
import com.torvinix.domain.repository.points.ShowPointsSettingsConfiguration

import io.reactivex.Observable
import io.reactivex.functions.Function3

import javax.inject.Inject

/**
 * The show-points setting is read in two places: getPoints subscribes to reload the points, and
 * showAllOrIssuePoints subscribes to report the flag.
 */
class RoomExplicationInteractor @Inject constructor(
    private val repository: ExplicationRepository,
    private val showPointsSettings: ShowPointsSettingsConfiguration,
    private val preoTaskExecutingChecker: PreoTaskExecutingChecker
) {

    /**
     * An empty path means the room has no explication.
     */
    fun explicationFilePath(): Observable<RoomExplicationPartialState> =
        repository.getExplicationFilePath()
            .map { RoomExplicationPartialState.JsonPathForCCE(it).partial() }
            .onErrorReturn { RoomExplicationPartialState.Error(it) }
            .toObservable()

    /**
     * Points grouped on the plan by [distance], with the ids of the room elements to zoom to; they
     * are loaded again whenever the show-all setting changes.
     */
    fun getPoints(distance: Float): Observable<RoomExplicationPartialState> =
        showPointsSettings.getConfigurationObservable()
            .switchMap { showAll ->
                Observable.zip(
                    repository.getPoints(),
                    repository.getElementsId().toObservable(),
                    preoTaskExecutingChecker.userExecutePreoTask().take(1),
                    Function3 { points: List<PointWithCoordinates>, elementIds: List<Int>, executePreo: Boolean ->
                        RoomExplicationPartialState.Points(
                            points.visiblePoints(showAll, executePreo).groupToFakePoints(distance, inPlane = true),
                            elementIds
                        ).partial()
                    }
                )
                    .startWith(RoomExplicationPartialState.Loading(true))
                    .onErrorReturn { RoomExplicationPartialState.Error(it) }
            }

    /**
     * Each flag from the repository becomes one HasPoints state.
     */
    fun hasPoints(): Observable<RoomExplicationPartialState> =
        repository.hasPoints().map { RoomExplicationPartialState.HasPoints(it).partial() }

    /**
     * Unlike the 3D screen's version, this one also emits the current setting on subscription. It
     * sends ShowAllPoints carrying the flag rather than a loading state.
     */
    fun showAllOrIssuePoints(): Observable<RoomExplicationPartialState> =
        showPointsSettings.getConfigurationObservable()
            .map { RoomExplicationPartialState.ShowAllPoints(it).partial() }
}
