/*
 * Maps repository streams to SearchPointPartialState values for a point-search screen, and passes
 * select, edit and measure-change actions on to Room3dRepository. Point lists come only from
 * getPoints, which sorts and filters the loaded points and tags them with the show-all, PREO and
 * RO flags. showAllPointsAction and saveMeasures both reuse getPoints, so a settings change or a
 * save is followed by a fresh list. The show-all setting is read at the moment each list arrives,
 * not when the stream is built.
 */
package com.torvinix.domain.interactor.point

import com.torvinix.domain.entity.rooms.detail.room3d.points.EditablePoint
import com.torvinix.domain.entity.rooms.detail.room3d.points.SelectedPoint
import com.torvinix.domain.entity.rooms.detail.room3d.points.search.SearchPointPartialState
import com.torvinix.domain.entity.rooms.detail.room3d.points.search.SearchPointViewState
import com.torvinix.domain.repository.EditPointRepository
import com.torvinix.domain.repository.PreoTaskExecutingChecker
import com.torvinix.domain.repository.Room3dRepository
import com.torvinix.domain.repository.SearchPointRepository
import com.torvinix.domain.repository.SurveyTypeFilterProvider
import com.torvinix.domain.repository.points.ShowPointsSettingsConfiguration
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import java.util.HashMap
import javax.inject.Inject

class PointSearchInteractor @Inject constructor(
        private val repository: Room3dRepository,
        private val editPointRepository: EditPointRepository,
        private val searchRepository: SearchPointRepository,
        private val preoTaskExecutingChecker: PreoTaskExecutingChecker,
        private val surveyTypeFilterProvider: SurveyTypeFilterProvider,
        private val showPointsSettingsConfiguration: ShowPointsSettingsConfiguration){


    fun selectedPointAction(): Observable<SearchPointPartialState> {
        return repository.selectedPoint
                .map { SearchPointPartialState.PointSelected(it) }
    }

    /**
     * skip(1) drops the first value the configuration observable emits, so only later emissions
     * start a reload. Each one emits the reloaded states and then ShowAllPoints with the emitted
     * value. Because flatMap is used, two quick reloads can interleave.
     */
    fun showAllPointsAction(): Observable<SearchPointPartialState> {
        return showPointsSettingsConfiguration.getConfigurationObservable()
                .skip(1)
                .flatMap { getPoints().concatWith(Single.just(SearchPointPartialState.ShowAllPoints(it))) }
    }

    /**
     * Flips the current setting: showing all switches to issue-only, and anything else switches to
     * showing all.
     */
    fun checkOrUncheckShowAllPoints() {
        val showAllPoints = showPointsSettingsConfiguration.getShowAllPoints()
        if (showAllPoints)
            showPointsSettingsConfiguration.showOnlyIssuePoints()
        else
            showPointsSettingsConfiguration.showAllPoints()
    }

    fun getPoints(): Observable<SearchPointPartialState> {
        // defer makes loadPoints and the PREO check run again on every subscription instead of
        // once when getPoints is called.
        return Observable.defer {
            // Sort order is issue points first, because false sorts before true, then ascending z,
            // then code as an integer. Non-numeric codes map to null, which compareBy puts first.
            // For example, codes "10", "2" and "A" with equal z and issue state sort as "A", "2",
            // "10".
            searchRepository.loadPoints()
                    .map { list ->
                        list.sortedWith(
                                compareBy(
                                        { !it.isInIssueContext },
                                        { it.z },
                                        { it.code.toIntOrNull() }
                                )
                        )
                    }
                    // Zipped: the PREO check loads on its own thread, and a list that came before it was dropped.
                    .zipWith(preoTaskExecutingChecker.userExecutePreoTask(),
                            BiFunction { list: List<EditablePoint>, executePreo: Boolean ->
                                // Non-issue points are only kept when all points are shown or a PREO task is running
                                val resultList = list.filter {
                                    (it.isInIssueContext ||
                                            showPointsSettingsConfiguration.getShowAllPoints() ||
                                            executePreo
                                            )
                                }
                                // The result is wrapped in an Observable so that flatMap { it }
                                // can unwrap it. The Triple's middle value is ignored later.
                                return@BiFunction Observable.just(Triple(resultList, showPointsSettingsConfiguration.getShowAllPoints(), executePreo))
                            })
                    .flatMap { it }
                    .flatMap { (first, _, third) ->
                        val isRO = surveyTypeFilterProvider.hasROType()
                        // The setting is read again here, so a toggle made after filtering is
                        // reflected in the flag but not in the filtered list.
                        val showAllPoints = showPointsSettingsConfiguration.getShowAllPoints()
                        Observable.just(SearchPointPartialState.PointsLoaded(
                                first,
                                showAllPoints,
                                third,
                                isRO)
                        )
                    }
        }
    }

    /**
     * Emits PointDeleted with the given point once the delete completes. A failed delete emits
     * only the error.
     */
    fun deletePoint(point: EditablePoint): Observable<SearchPointPartialState.PointDeleted> {
        return searchRepository.deletePoint(point.id)
                .toSingleDefault(SearchPointPartialState.PointDeleted(point))
                .toObservable()
    }

    fun measureChanges(value: Set<String>) {
        repository.measureChangeInList(value)
    }

    fun editPoint(point: EditablePoint) {
        repository.editPoint(SelectedPoint.SelectedPointValue(point))
    }

    /**
     * Emits MeasuresSaved after the save completes, then the reloaded list. It then clears the
     * measure changes with an empty set and ends with Loading(false). If the save fails, none of
     * these follow.
     */
    fun saveMeasures(points: List<EditablePoint>, measures: HashMap<String, String>): Observable<SearchPointPartialState> {
        return editPointRepository
                .saveMeasures(points, measures)
                .andThen(getPoints()
                        .startWith(SearchPointPartialState.MeasuresSaved))
                .doOnComplete { measureChanges(setOf()) }
                .concatWith(Single.just(SearchPointPartialState.Loading(false)))
    }

    fun selectPoint(pointId: String) {
        repository.selectPoint(pointId)
    }

    fun getPointAddingPermission(): Observable<SearchPointPartialState> {
        return searchRepository.pointAddingPermission()
                .map { permission: SearchPointViewState.PointAddingPermission -> SearchPointPartialState.PointAddingPermission(permission) }
    }
}
