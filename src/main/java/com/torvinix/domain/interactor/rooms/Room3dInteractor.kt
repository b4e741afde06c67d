/*
 * Feeds the 3D room screen and the plan screen from shared sources: the room repository's
 * selection, editing and change streams, the show-points setting, the PREO check and the element
 * notifier. Most methods only map a repository stream to a partial state of one screen, and they
 * come in pairs, one per screen. getPoints adds the filtering and grouping from PointsGrouping and
 * reloads on each setting change. showAllOrIssuePoints emits the loading state shown during that
 * reload.
 */
package com.torvinix.domain.interactor.rooms

import com.torvinix.domain.entity.rooms.detail.room3d.Room3dPartialState
import com.torvinix.domain.entity.rooms.detail.room3d.RoomExplicationPartialState
import com.torvinix.domain.entity.rooms.detail.room3d.points.EditablePoint
import com.torvinix.domain.entity.rooms.detail.room3d.points.SelectedPoint
import com.torvinix.domain.entity.rooms.detail.room3d.points.explication.PointWithCoordinates
import com.torvinix.domain.entity.rooms.model3D.ElementNotifier
import com.torvinix.domain.repository.PreoTaskExecutingChecker
import com.torvinix.domain.repository.Room3dRepository
import com.torvinix.domain.repository.points.ShowPointsSettingsConfiguration

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.functions.BiFunction

import javax.inject.Inject

/**
 * Shared state of the 3D screen and the explication (plan) screen: selected, edited and changed
 * points, the PREO task and the element shown in 3D. Methods ending in 3d/3D give states of the 3D
 * screen, those ending in Explication give states of the plan screen.
 */
class Room3dInteractor @Inject constructor(
    private val repository: Room3dRepository,
    private val showPointsSettings: ShowPointsSettingsConfiguration,
    private val preoTaskExecutingChecker: PreoTaskExecutingChecker,
    private val elementNotifier: ElementNotifier
) {

    /**
     * Points grouped in space by [distance]; they are loaded again whenever the show-all setting
     * changes.
     */
    fun getPoints(distance: Float): Observable<Room3dPartialState> =
        showPointsSettings.getConfigurationObservable()
            .switchMap { showAll ->
                Observable.zip(
                    repository.getPoints(),
                    preoTaskExecutingChecker.userExecutePreoTask().take(1),
                    BiFunction { points: List<PointWithCoordinates>, executePreo: Boolean ->
                        points.visiblePoints(showAll, executePreo).groupToFakePoints(distance, inPlane = false)
                    }
                )
                    .map { Room3dPartialState.Points(it).partial() }
                    .startWith(Room3dPartialState.Loading(true))
                    .onErrorReturn { Room3dPartialState.Error(it) }
            }

    /**
     * An empty path means the room has no 3D model.
     */
    fun findPathJsonFileForCurrentRoom3D(): Observable<Room3dPartialState> =
        repository.findPathFromJsonFileForCurrentRoom3D()
            .map { Room3dPartialState.JsonPathForCCE(it).partial() }
            .onErrorReturn { Room3dPartialState.Error(it) }
            .toObservable()

    /**
     * Emits nothing when no issue is being executed.
     */
    fun loadExecutionName3D(): Observable<Room3dPartialState> =
        repository.getSubTaskExecutionName()
            .map { Room3dPartialState.SubTaskName(it).partial() }

    /**
     * Plan-screen twin of loadExecutionName3D; it reads the same repository stream.
     */
    fun loadExecutionNameExplication(): Observable<RoomExplicationPartialState> =
        repository.getSubTaskExecutionName()
            .map { RoomExplicationPartialState.SubTaskExecution(it).partial() }

    /**
     * Passes the repository stream of reloaded points through unchanged, with no mapping to a
     * screen state.
     */
    fun reloadedPoint(): Observable<PointWithCoordinates> = repository.reloadedPoint()

    /**
     * Nothing is returned, so any screen state for the selection must come from the repository's
     * streams, such as selectedPoint.
     */
    fun selectPoint(pointId: String) {
        repository.selectPoint(pointId)
    }

    /**
     * Each value of selectedPoint becomes a SelectPoint state of the 3D screen;
     * selectPointActionExplication maps the same stream for the plan screen.
     */
    fun selectPointAction3d(): Observable<Room3dPartialState> =
        repository.selectedPoint.map { Room3dPartialState.SelectPoint(it).partial() }

    fun selectPointActionExplication(): Observable<RoomExplicationPartialState> =
        repository.selectedPoint.map { RoomExplicationPartialState.SelectPoint(it).partial() }

    /**
     * A null point means the editing has ended.
     */
    fun editPointAction3d(): Observable<Room3dPartialState> =
        repository.editedPoint.map { Room3dPartialState.EditPoint(it.editablePoint()).partial() }

    /**
     * Same mapping as editPointAction3d, for the plan screen. Any SelectedPoint other than
     * SelectedPointValue gives a null editable point.
     */
    fun editPointActionExplication(): Observable<RoomExplicationPartialState> =
        repository.editedPoint.map { RoomExplicationPartialState.EditPoint(it.editablePoint()).partial() }

    /**
     * Each value of measureChangesInList is passed on as a MeasureChanges state; the plan-screen
     * method below does the same.
     */
    fun measureChangesAction3d(): Observable<Room3dPartialState> =
        repository.measureChangesInList.map { Room3dPartialState.MeasureChanges(it).partial() }

    fun measureChangesActionExplication(): Observable<RoomExplicationPartialState> =
        repository.measureChangesInList.map { RoomExplicationPartialState.MeasureChanges(it).partial() }

    /**
     * Each flag from hasChangesOnPreo becomes a HasUnsavedPreoChanges state; the plan screen has
     * the same mapping.
     */
    fun hasUnsavedPreoChanges(): Observable<Room3dPartialState> =
        repository.hasChangesOnPreo().map { Room3dPartialState.HasUnsavedPreoChanges(it).partial() }

    fun hasUnsavedPreoChangesExplication(): Observable<RoomExplicationPartialState> =
        repository.hasChangesOnPreo().map { RoomExplicationPartialState.HasUnsavedPreoChanges(it).partial() }

    /**
     * Close follows only a completed closing of the PREO task.
     */
    fun closePreoTaskAndCloseScreen(): Observable<Room3dPartialState> =
        repository.closePreoTask()
            .andThen(Observable.just(Room3dPartialState.Close.partial()))
            .onErrorReturn { Room3dPartialState.Error(it) }

    /**
     * Plan-screen twin of closePreoTaskAndCloseScreen. A failure becomes Error and Close is not
     * emitted.
     */
    fun closePreoTaskAndCloseScreenExplication(): Observable<RoomExplicationPartialState> =
        repository.closePreoTask()
            .andThen(Observable.just(RoomExplicationPartialState.Close.partial()))
            .onErrorReturn { RoomExplicationPartialState.Error(it) }

    fun hasPoints(): Observable<Room3dPartialState> =
        repository.hasPoints().map { Room3dPartialState.HasPoints(it).partial() }

    /**
     * hide() exposes the notifier as a plain Observable, so subscribers cannot push into it. Every
     * element pushed while this stream is subscribed becomes a ShowElement state.
     */
    fun getShowElementNotifications3d(): Observable<Room3dPartialState> =
        elementNotifier.hide().map { Room3dPartialState.ShowElement(it).partial() }

    fun getShowElementNotificationsExplication(): Observable<RoomExplicationPartialState> =
        elementNotifier.hide().map { RoomExplicationPartialState.ShowElement(it).partial() }

    /**
     * A change of the show-all setting reloads the points (see getPoints); meanwhile the screen
     * shows the loading state. The value on subscription is skipped.
     */
    fun showAllOrIssuePoints(): Observable<Room3dPartialState> =
        showPointsSettings.getConfigurationObservable()
            .skip(1)
            .map { Room3dPartialState.Loading(true).partial() }

    /**
     * Only a SelectedPointValue yields its point. Any other case gives null, which the edit states
     * read as editing having ended.
     */
    private fun SelectedPoint.editablePoint(): EditablePoint? =
        (this as? SelectedPoint.SelectedPointValue)?.value
}
